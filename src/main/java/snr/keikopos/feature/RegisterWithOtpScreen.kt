/*
 * Collects a new account's personal and company details, asks the server for a registration OTP,
 * then submits everything with that code. Every field is a remembered MutableState passed by
 * reference into suspend functions. The companion's sendOtp and executeRegisterWithOtp show that
 * flow: they validate, hold the busy flag around the repository call and write the server's
 * message into statusMsg. Then they either reveal the OTP step with a countdown or replace this
 * screen with LoginMasterScreen.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.RegisterRequest

/** Registers a new UserMaster account with its company; the e-mail is confirmed by an OTP. */
class RegisterWithOtpScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // remember keeps the repository picked by the switcher on first composition, so
        // recompositions while typing do not fetch it again.
        val authRepository = remember { RepositoryHelper.switcher.getAuthRepository() }
        val email = remember { mutableStateOf("") }
        val phoneNumber = remember { mutableStateOf("") }
        val nama = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val perusahaanNama = remember { mutableStateOf("") }
        val perusahaanSlogan = remember { mutableStateOf("") }
        val perusahaanAlamat = remember { mutableStateOf("") }
        val perusahaanTlp = remember { mutableStateOf("") }
        val otpCode = remember { mutableStateOf("") }
        val promoCode = remember { mutableStateOf("") }
        // Starts on "RETAIL", the first dropdown option, so the request carries a business type
        // even if the dropdown is never opened.
        val perusahaanTipeUsaha = remember { mutableStateOf("RETAIL") }
        val promoSoftwareName = remember { mutableStateOf("") }
        val statusMsg = remember { mutableStateOf("") }
        // Seconds left before another OTP may be requested; 0 enables the send button.
        val otpCooldown = remember { mutableStateOf(0) }
        // Shared busy flag that disables both buttons and drives the register button's spinner
        // while a request runs.
        val isBusy = remember { mutableStateOf(false) }
        // Set after a successful send; it reveals the OTP field and the register button, and
        // registration is refused while it is false.
        val otpSent = remember { mutableStateOf(false) }
        val isPKP = remember { mutableStateOf(false) }
        val promoValid = remember { mutableStateOf(true) }

        // The effect is keyed on the count itself. Each run waits one second and decrements, which
        // changes the key and restarts the effect. So 60 reaches 0 after about 60 seconds, and the
        // loop stops there.
        LaunchedEffect(otpCooldown.value) {
            if (otpCooldown.value > 0) { delay(1000); otpCooldown.value -= 1 }
        }

        AccountCard("Daftar UserMaster") {
            // One CustomInput serves every plain text field; each pair binds a state to its label,
            // in the order shown on the card.
            listOf(email to "Email", phoneNumber to "No. HP", nama to "Nama", perusahaanNama to "Nama Perusahaan",
                perusahaanSlogan to "Slogan", perusahaanAlamat to "Alamat", perusahaanTlp to "Telepon Perusahaan",
                promoCode to "Kode Promo (opsional)").forEach { (state, label) ->
                CustomInput(state.value, { state.value = it }, label, Modifier.fillMaxWidth())
            }
            CustomInput(password.value, { password.value = it }, "Password", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
            CustomExposedDropdown(
                label = "Tipe Usaha",
                options = listOf("RETAIL", "APOTEK", "MANUFAKTUR", "ELEKTRONIK", "BENGKEL"),
                value = perusahaanTipeUsaha.value,
                onValueChange = { perusahaanTipeUsaha.value = it }
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isPKP.value, { isPKP.value = it }); Text("PKP")
            }
            // Launched in the remembered scope because the call suspends on the network. While the
            // countdown blocks a resend, the label shows the seconds left.
            CustomButton(
                text = if (otpCooldown.value > 0) "Kirim ulang OTP (${otpCooldown.value})" else "Kirim OTP",
                enabled = !isBusy.value && otpCooldown.value == 0,
                onClick = { scope.launch { registerWithOtpSendOtp(authRepository, 60, email, statusMsg, otpCooldown, isBusy, phoneNumber, otpSent) } }
            )
            if (otpSent.value) {
                CustomInput(otpCode.value, { otpCode.value = it }, "Kode OTP", Modifier.fillMaxWidth())
                CustomButton(
                    text = "DAFTAR",
                    isLoading = isBusy.value,
                    enabled = !isBusy.value,
                    onClick = {
                        scope.launch {
                            // Hands every form state over by reference, so the call can read the
                            // fields and write statusMsg, isBusy and otpSent itself.
                            registerWithOtpRegisterAction(authRepository, navigator, email, statusMsg, password, perusahaanNama, otpSent,
                                otpCode, isBusy, promoValid, nama, perusahaanSlogan, perusahaanAlamat, perusahaanTlp, isPKP, promoCode,
                                promoSoftwareName, perusahaanTipeUsaha)
                        }
                    }
                )
            }
            if (statusMsg.value.isNotBlank()) Text(statusMsg.value)
            TextButton(onClick = { navigator.pop() }) { Text("Kembali ke login") }
        }
    }

    companion object {
        /**
         * E-mail and phone are both required before any request, and both are trimmed before
         * sending. On success the cooldown restarts at otpCooldownMax and otpSent becomes true; on
         * failure only the server's message is shown.
         */
        internal suspend fun sendOtp(
            authRepository: AuthRepository, otpCooldownMax: Int, email: MutableState<String>, statusMsg: MutableState<String>,
            otpCooldown: MutableState<Int>, isBusy: MutableState<Boolean>, phoneNumber: MutableState<String>, otpSent: MutableState<Boolean>
        ) {
            if (email.value.isBlank() || phoneNumber.value.isBlank()) {
                statusMsg.value = "Email dan No. HP wajib diisi."
                return
            }
            // isBusy is cleared right after the call returns and before the result is checked, so
            // the buttons unlock whatever the outcome.
            isBusy.value = true
            val result = authRepository.sendRegisterOtp(email.value.trim(), phoneNumber.value.trim())
            isBusy.value = false
            statusMsg.value = result.message
            if (result.success) {
                otpSent.value = true
                otpCooldown.value = otpCooldownMax
            }
        }

        /**
         * Two guards run before any network call. First, the OTP step must be active with a code
         * typed. Then name, password and company name must be filled and promoValid must be true.
         * Only e-mail and OTP are trimmed; other text goes out as typed.
         */
        internal suspend fun executeRegisterWithOtp(
            authRepository: AuthRepository, navigator: Navigator, email: MutableState<String>, statusMsg: MutableState<String>,
            password: MutableState<String>, perusahaanNama: MutableState<String>, otpSent: MutableState<Boolean>,
            otpCode: MutableState<String>, isBusy: MutableState<Boolean>, promoValid: MutableState<Boolean>, nama: MutableState<String>,
            perusahaanSlogan: MutableState<String>, perusahaanAlamat: MutableState<String>, perusahaanTlp: MutableState<String>,
            isPKP: MutableState<Boolean>, promoCode: MutableState<String>, promoSoftwareName: MutableState<String>,
            perusahaanTipeUsaha: MutableState<String>
        ) {
            if (!otpSent.value || otpCode.value.isBlank()) {
                statusMsg.value = "Masukkan kode OTP."
                return
            }
            // A false promoValid also stops here, under the same message as the missing-field
            // case.
            if (password.value.isBlank() || nama.value.isBlank() || perusahaanNama.value.isBlank() || !promoValid.value) {
                statusMsg.value = "Nama, password dan nama perusahaan wajib diisi."
                return
            }
            isBusy.value = true
            val result = authRepository.register(
                RegisterRequest(
                    email = email.value.trim(), password = password.value, nama = nama.value, otp = otpCode.value.trim(),
                    perusahaanNama = perusahaanNama.value, perusahaanSlogan = perusahaanSlogan.value,
                    perusahaanAlamat = perusahaanAlamat.value, perusahaanTlp = perusahaanTlp.value, isPKP = isPKP.value,
                    tipeUsaha = perusahaanTipeUsaha.value, promoCode = promoCode.value, promoSoftwareName = promoSoftwareName.value
                )
            )
            isBusy.value = false
            statusMsg.value = result.message
            // replace rather than push, so going back from the login screen does not return to
            // this form.
            if (result.success) navigator.replace(LoginMasterScreen())
        }
    }
}
