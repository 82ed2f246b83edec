package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.shared.repository.AuthRepository

/** Coroutine body launched to request an OTP on the registration screen. */
internal suspend fun registerWithOtpSendOtp(authRepository: AuthRepository,otpCooldownMax: Int,email: MutableState<String>,statusMsg: MutableState<String>,otpCooldown: MutableState<Int>,isBusy: MutableState<Boolean>,phoneNumber: MutableState<String>,otpSent: MutableState<Boolean>) = RegisterWithOtpScreen.sendOtp(authRepository,otpCooldownMax,email,statusMsg,otpCooldown,isBusy,phoneNumber,otpSent)
