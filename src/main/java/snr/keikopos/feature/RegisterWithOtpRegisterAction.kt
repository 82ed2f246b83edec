package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.shared.repository.AuthRepository

/** Coroutine body launched by the register button: submits the registration with the entered OTP. */
internal suspend fun registerWithOtpRegisterAction(authRepository: AuthRepository,navigator: Navigator,email: MutableState<String>,statusMsg: MutableState<String>,password: MutableState<String>,perusahaanNama: MutableState<String>,otpSent: MutableState<Boolean>,otpCode: MutableState<String>,isBusy: MutableState<Boolean>,promoValid: MutableState<Boolean>,nama: MutableState<String>,perusahaanSlogan: MutableState<String>,perusahaanAlamat: MutableState<String>,perusahaanTlp: MutableState<String>,isPKP: MutableState<Boolean>,promoCode: MutableState<String>,promoSoftwareName: MutableState<String>,perusahaanTipeUsaha: MutableState<String>) = RegisterWithOtpScreen.executeRegisterWithOtp(authRepository,navigator,email,statusMsg,password,perusahaanNama,otpSent,otpCode,isBusy,promoValid,nama,perusahaanSlogan,perusahaanAlamat,perusahaanTlp,isPKP,promoCode,promoSoftwareName,perusahaanTipeUsaha)
