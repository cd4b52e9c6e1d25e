/*
 * Draws the sign-in gate as one centred 460dp column with the app name, then a branch per
 * AuthState, wiring the form and buttons to the caller's callbacks. Email and password live in
 * saveable state at the top, above the when. They therefore survive configuration changes and the
 * switch to the error or no-subscription screens and back. ProvisioningLog turns the stream of
 * import stages into a running checklist, and Field is the pill-shaped text input used for both
 * login fields.
 */
package tv.own.owntv.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.features.auth.AuthViewModel.AuthState
import tv.own.owntv.ui.components.LoadingState
import tv.own.owntv.ui.components.OwnTVButton
import tv.own.owntv.ui.components.OwnTVButtonStyle
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.zeePillShape

/** The screen for every [AuthState] before Ready: loading, login form, provisioning log, no subscription, error. */
@Composable
fun ZeeAuthGate(
    state: AuthState,
    onSignIn: (String, String) -> Unit,
    onClearError: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = OwnTVTheme.colors
    // Kept above the branches, so the typed email survives an error and the way back.
    var email by rememberSaveable { mutableStateOf("") }
    // The password is saveable as well, so it is still filled in after Back.
    var password by rememberSaveable { mutableStateOf("") }
    Box(modifier.background(c.background), contentAlignment = Alignment.Center) {
        Column(Modifier.width(460.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("OwnTV", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = c.primary)
            when (state) {
                AuthState.LoggedOut -> {
                    Title("Sign in to your account")
                    Field(email, { email = it }, "Email", password = false)
                    Field(password, { password = it }, "Password", password = true)
                    // Only the email is trimmed, and the password is sent exactly as typed.
                    OwnTVButton(label = "Sign in", onClick = { onSignIn(email.trim(), password) })
                }
                is AuthState.Provisioning -> ProvisioningLog(state)
                AuthState.NoSubscription -> {
                    Title("No active subscription")
                    Body("This account has no active plan, so it can't open the app. Renew your plan, then sign in again.")
                    // onClearError is the way back to the form from both this branch and the error
                    // branch.
                    OwnTVButton(label = "Back to sign in", onClick = onClearError)
                }
                is AuthState.Error -> {
                    Title("Something went wrong")
                    Body(state.message)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OwnTVButton(label = "Retry", onClick = onRetry)
                        OwnTVButton(label = "Back", onClick = onClearError, style = OwnTVButtonStyle.SECONDARY)
                    }
                }
                // Authenticating has its own message, and any state not listed falls through to
                // the generic loader.
                AuthState.Authenticating -> LoadingState("Signing in…")
                else -> LoadingState("Loading…")
            }
        }
    }
}

/** The message, then one [LogStep] row per import stage: done rows ticked, the running one last. */
@Composable
private fun ProvisioningLog(state: AuthState.Provisioning) {
    // The list is remembered inside this composable, so the log starts empty whenever the
    // provisioning screen enters composition again.
    val steps = remember { mutableStateListOf<LogStep>() }
    // ImportStage subclasses are plain classes compared by identity. Every new stage object
    // therefore re-runs this effect, even one with the same label.
    LaunchedEffect(state.stage) {
        // A null stage leaves the rows as they are.
        val stage = state.stage ?: return@LaunchedEffect
        // The key is the label before its colon, so "Live channels: 120" and "Live channels: 450"
        // share the key "Live channels". "Connecting…" has no colon and keys on its whole label.
        val step = LogStep(stage.label, stage.label.substringBefore(':'))
        // A stage that reports again replaces its own row.
        if (steps.lastOrNull()?.key == step.key) steps[steps.lastIndex] = step else steps += step
    }
    LoadingState(state.message)
    // Every row above the last gets a tick, and the last row is the one still running.
    steps.forEachIndexed { i, step -> Body((if (i < steps.lastIndex) "✓  " else "…  ") + step.label) }
}

@Composable
private fun Title(text: String) =
    Text(text, style = MaterialTheme.typography.titleLarge, color = OwnTVTheme.colors.onSurface)

@Composable
private fun Body(text: String) =
    Text(text, style = MaterialTheme.typography.bodyLarge, color = OwnTVTheme.colors.onSurfaceVariant)

@Composable
private fun Field(value: String, onChange: (String) -> Unit, hint: String, password: Boolean) {
    val c = OwnTVTheme.colors
    // Tracks the text field's focus, so the pill changes its fill and border around it.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(zeePillShape)
            .background(if (focused) c.surfaceContainerHigh else c.surfaceContainerLowest)
            .border(if (focused) 2.dp else 1.dp, if (focused) c.primary else c.outlineVariant, zeePillShape)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint is drawn under the empty field as placeholder text, sharing the box with it.
        if (value.isEmpty()) Body(hint)
        // testTag uses the hint, so the fields are tagged Email and Password. The keyboard type
        // follows the same password flag as the masking.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.onSurface),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Email),
            cursorBrush = SolidColor(c.primary),
            modifier = Modifier.fillMaxWidth().testTag(hint).onFocusChanged { focused = it.isFocused },
        )
    }
}
