package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.shared.repository.AuthRepository

/** Coroutine body launched to request an OTP on the reset password screen. */
internal suspend fun resetPasswordSendOtp(authRepository: AuthRepository,otpCooldownMax: Int,email: MutableState<String>,message: MutableState<String>,otpCooldown: MutableState<Int>,isProcessing: MutableState<Boolean>,phoneNumber: MutableState<String>,requested: MutableState<Boolean>) = ResetPasswordScreen.sendOtp(authRepository,otpCooldownMax,email,message,otpCooldown,isProcessing,phoneNumber,requested)
