/*
 * Shows a login form that checks a user name and password against the local user repository, then
 * loads the access rights for the user's level before opening the main screen. On entry, one
 * effect reads the master email and any remembered credentials from SessionManager and loads the
 * list of user names. A second effect focuses the user name field once that list is present. Both
 * the Enter key in the password field and the login button launch the same suspend routine on the
 * screen's coroutine scope. That routine writes the session fields only after every check passes.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.jvm.Transient
import kotlinx.coroutines.launch
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toEntity

class LoginScreen(
    val userId: String? = null,
    @Transient val onLoginSuccess: (() -> Unit)? = null
) : Screen {
    /**
     * Builds the form and its state. Every mutable value is held in remember, so it survives
     * recomposition but is reset when this screen leaves composition.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val sessionManager = SessionManager.getInstance()
        val repositorySwitcher = localRepositorySwitcher.current

        // Starts from the constructor value. It only steers the one-time prefill in the first
        // LaunchedEffect and is never reassigned afterwards.
        var currentUserId by remember { mutableStateOf(userId) }
        var userName by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var rememberMe by remember { mutableStateOf(false) }
        // Null means the user names have not loaded yet. While it is null, a spinner is shown
        // instead of the form fields.
        var userList by remember { mutableStateOf<List<String>?>(null) }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        var isLoading by remember { mutableStateOf(false) }
        var masterEmail by remember { mutableStateOf<String?>(null) }

        val userNameFocusRequester = remember { FocusRequester() }
        val passwordFocusRequester = remember { FocusRequester() }

        // Login runs as a chain of checks: the user must be valid, must have a level, and must
        // have an access record for that level. Every failure sets a message, clears isLoading and
        // the password, and focuses the user name field. Session fields are only assigned after
        // all three checks pass.
        suspend fun doLogin() {
            // A blank password returns at once without setting isLoading or an error message, so
            // pressing Enter or the button then has no visible effect.
            if (password.isBlank()) return
            isLoading = true
            errorMessage = null

            try {
                // A null result covers both an unknown user name and a wrong password. One shared
                // message is shown for both cases.
                val validUser = repositorySwitcher.localUserRepository.validateUser(userName, password)
                if (validUser == null) {
                    errorMessage = "Username atau Password salah."
                    isLoading = false
                    password = ""
                    userNameFocusRequester.requestFocus()
                    return
                }

                val userLevel = validUser.level
                // Valid credentials are still rejected when the user has no level, because the
                // access lookup below needs one.
                if (userLevel == null) {
                    errorMessage = "User ini tidak memiliki level akses. Silahkan hubungi Admin."
                    isLoading = false
                    password = ""
                    userNameFocusRequester.requestFocus()
                    return
                }

                // The access record is looked up by the user's level. When it is missing, the user
                // is refused even though the credentials matched.
                val hakAkses: HakAksesModel? = repositorySwitcher.localHakAksesRepository.getHakAksesByLevel(userLevel)
                if (hakAkses != null) {
                    // The identity fields and the converted access entity are set together, before
                    // navigation, so the next screen reads a complete session.
                    sessionManager.userId = validUser.userId
                    sessionManager.userName = validUser.userName
                    sessionManager.level = validUser.level
                    sessionManager.currentHakAkses = hakAkses.toEntity()

                    // With the checkbox on, the name exactly as typed and the password are stored.
                    // With it off, both are set to null, which also erases anything remembered
                    // from an earlier login.
                    if (rememberMe) {
                        sessionManager.rememberedUserName = userName
                        sessionManager.rememberedPassword = password
                        sessionManager.rememberMeUser = true
                    } else {
                        sessionManager.rememberedUserName = null
                        sessionManager.rememberedPassword = null
                        sessionManager.rememberMeUser = false
                    }

                    // On success, isLoading is not reset. The caller's callback or the stack
                    // replacement is expected to take this screen away.
                    if (onLoginSuccess != null) {
                        onLoginSuccess()
                    } else {
                        navigator.replaceAll(MainScreen())
                    }
                } else {
                    errorMessage = "Data Hak Akses untuk level '${userLevel}' tidak ditemukan."
                    isLoading = false
                    password = ""
                    userNameFocusRequester.requestFocus()
                }
            } catch (e: Exception) {
                errorMessage = "Gagal login: ${e.message}"
                isLoading = false
                password = ""
                userNameFocusRequester.requestFocus()
            }
        }

        // Keyed on Unit, so it runs once when the screen enters composition and not on later
        // recompositions.
        LaunchedEffect(Unit) {
            masterEmail = sessionManager.masterUserEmail
            val savedName = sessionManager.rememberedUserName
            val savedPassword = sessionManager.rememberedPassword
            val shouldRemember = sessionManager.rememberMeUser

            // Assigning the list makes the form fields appear and triggers the focus effect below.
            userList = repositorySwitcher.localUserRepository.getAllUserNames()

            // The user id from the constructor wins only when it is in the loaded list. For
            // example, with userId "kasir1" and a list containing it, the field is filled with
            // "kasir1". Otherwise the remembered name is used, or an empty string when none is
            // stored.
            if (currentUserId != null && userList!!.contains(currentUserId)) {
                userName = currentUserId!!
            } else {
                userName = savedName ?: ""
            }
            // The saved password is restored only when rememberMeUser is exactly true. A null flag
            // leaves the checkbox unticked.
            if (shouldRemember == true && savedPassword != null) {
                password = savedPassword
            }
            rememberMe = shouldRemember ?: false
        }

        // Keyed on userList, so it runs once with null and again when the list arrives. The null
        // check is needed because the field that carries userNameFocusRequester is composed only
        // after the list is loaded.
        LaunchedEffect(userList) {
            if (userList != null) {
                userNameFocusRequester.requestFocus()
            }
        }

        CommonGradientBackground(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // On a wide screen the card takes 0.3 of the width; otherwise it takes the full width
            // minus the padding.
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxWidth(if (CommonUiDimens.isWideScreen()) 0.3f else 1f)
                    .padding(16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        modifier = Modifier.size(56.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary
                    ) {
                    }

                    Spacer(Modifier.height(12.dp))
                    Text(
                        "User Login",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(16.dp))

                    // The card showing the active master email is only composed when the email is
                    // neither null nor blank.
                    if (!masterEmail.isNullOrBlank()) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("UserMaster aktif", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                                    Text(masterEmail!!, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // "Ganti" clears the user session and the stored master email
                                // before pushing the master login screen, so this screen shows no
                                // master on return.
                                TextButton(onClick = {
                                    scope.launch {
                                        sessionManager.clearUserSession()
                                        sessionManager.clearMasterUserEmail()
                                        navigator.push(LoginMasterScreen(isFromSettings = false))
                                    }
                                }) { Text("Ganti") }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }

                    // The whole form, including the login button, stays hidden until the user name
                    // list has loaded.
                    if (userList == null) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                        Text("Memuat daftar user...", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                    } else {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text("Username", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = userName,
                                onValueChange = { userName = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(userNameFocusRequester)
                                    .onKeyEvent { keyEvent ->
                                        // Enter moves focus to the password field
                                        if (keyEvent.key == Key.Enter && keyEvent.type == KeyEventType.KeyUp) {
                                            // Only KeyUp is handled. A KeyDown on Enter passes
                                            // through unconsumed.
                                            passwordFocusRequester.requestFocus()
                                            true
                                        } else false
                                    },
                                placeholder = { Text("Masukkan username") },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp)
                            )
                        }

                        Spacer(Modifier.height(16.dp))

                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text("Password", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(passwordFocusRequester)
                                    .onKeyEvent { keyEvent ->
                                        if (keyEvent.key == Key.Enter && keyEvent.type == KeyEventType.KeyUp && !isLoading) {
                                            scope.launch {
                                                doLogin()
                                            }
                                            true
                                        } else false
                                    },
                                placeholder = { Text("Masukkan password") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp)
                            )
                        }

                        Spacer(Modifier.height(16.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                            Text("Ingat saya", style = MaterialTheme.typography.bodySmall)
                        }

                        // The banner is animated in and out. The ?: "" gives it text to render
                        // while errorMessage has become null and the banner is fading out.
                        AnimatedVisibility(visible = errorMessage != null) {
                            CommonErrorBanner(errorMessage ?: "", modifier = Modifier.padding(vertical = 8.dp))
                        }

                        Spacer(Modifier.height(16.dp))

                        // The button is disabled while isLoading is true. Because isLoading is
                        // only set after the blank-password check, clicks with an empty password
                        // never disable it.
                        CustomButton(
                            text = "LOGIN",
                            onClick = { scope.launch { doLogin() } },
                            isLoading = isLoading,
                            enabled = !isLoading
                        )

                        // Unlike "Ganti", this link opens the master login screen without clearing
                        // the session or the stored master email.
                        TextButton(
                            onClick = { navigator.push(LoginMasterScreen(isFromSettings = false)) },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        ) {
                            Text("Bukan login pertama kali? Klik di sini untuk ganti UserMaster")
                        }

                        HelpButton("Login")
                    }
                }
            }
        }
    }
}
