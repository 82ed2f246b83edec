/*
 * Resets a password in two steps: request an OTP for an e-mail, then submit that code with a new
 * password. The state lives in remembered MutableState values. The companion's sendOtp fills
 * message, sets requested and starts the countdown. The save button calls the repository directly
 * and pops back on success.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.shared.repository.AuthRepository

/** Resets the UserMaster password with an OTP sent to the account. */
class ResetPasswordScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val authRepository = remember { RepositoryHelper.switcher.getAuthRepository() }
        val email = remember { mutableStateOf("") }
        val phoneNumber = remember { mutableStateOf("") }
        val otpCode = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        val message = remember { mutableStateOf("") }
        // Seconds until a resend is allowed; the effect below counts it down by one each second.
        val otpCooldown = remember { mutableStateOf(0) }
        val isProcessing = remember { mutableStateOf(false) }
        // Turns true after a successful OTP request and reveals the code and new-password fields.
        val requested = remember { mutableStateOf(false) }

        // Restarts whenever the count changes, so each pass waits a second, decrements and
        // retriggers itself until it reaches 0.
        LaunchedEffect(otpCooldown.value) {
            if (otpCooldown.value > 0) { delay(1000); otpCooldown.value -= 1 }
        }

        AccountCard("Reset Password") {
            CustomInput(email.value, { email.value = it }, "Email", Modifier.fillMaxWidth())
            CustomInput(phoneNumber.value, { phoneNumber.value = it }, "No. HP", Modifier.fillMaxWidth())
            CustomButton(
                text = if (otpCooldown.value > 0) "Kirim ulang OTP (${otpCooldown.value})" else "Kirim OTP",
                enabled = !isProcessing.value && otpCooldown.value == 0,
                onClick = { scope.launch { resetPasswordSendOtp(authRepository, 60, email, message, otpCooldown, isProcessing, phoneNumber, requested) } }
            )
            if (requested.value) {
                CustomInput(otpCode.value, { otpCode.value = it }, "Kode OTP", Modifier.fillMaxWidth())
                CustomInput(newPassword.value, { newPassword.value = it }, "Password Baru", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
                CustomButton(
                    text = "SIMPAN PASSWORD",
                    isLoading = isProcessing.value,
                    enabled = !isProcessing.value,
                    onClick = {
                        scope.launch {
                            // E-mail and code are sent trimmed, but the new password goes as
                            // typed, so surrounding spaces stay part of it.
                            isProcessing.value = true
                            val result = authRepository.resetPassword(email.value.trim(), otpCode.value.trim(), newPassword.value)
                            isProcessing.value = false
                            message.value = result.message
                            // pop returns to the screen below on success; on failure the form
                            // stays open with the server's message.
                            if (result.success) navigator.pop()
                        }
                    }
                )
            }
            if (message.value.isNotBlank()) Text(message.value)
            // Leaves at any time through pop, without making a request.
            TextButton(onClick = { navigator.pop() }) { Text("Kembali ke login") }
        }
    }

    companion object {
        internal suspend fun sendOtp(
            authRepository: AuthRepository, otpCooldownMax: Int, email: MutableState<String>, message: MutableState<String>,
            otpCooldown: MutableState<Int>, isProcessing: MutableState<Boolean>, phoneNumber: MutableState<String>,
            requested: MutableState<Boolean>
        ) {
            // Only the e-mail is required; the phone number is trimmed and sent even when blank.
            if (email.value.isBlank()) {
                message.value = "Email wajib diisi."
                return
            }
            // The processing flag covers just the repository call and drops before the result is
            // read, so a failed request leaves the button usable.
            isProcessing.value = true
            val result = authRepository.sendResetOtp(email.value.trim(), phoneNumber.value.trim())
            isProcessing.value = false
            message.value = result.message
            // On failure only the message changes, so the OTP step stays hidden and no cooldown
            // starts.
            if (result.success) {
                requested.value = true
                otpCooldown.value = otpCooldownMax
            }
        }
    }
}
