/*
 * Draws the sign-in form and, once signed in, a copyable streaming address, with all form values
 * kept in AppViewModel and read here as Compose state. Each field sends its edits back through the
 * matching update method. The screen then recomposes from the new state, so the view model stays
 * the only owner of these values. Sign-in and sign-out run in the screen's coroutine scope through
 * performLogin and performLogout. The advanced dialog replaces the custom base URL: it signs out,
 * saves the new URL, and may sign in again once the save has finished.
 */
package eu.elnotia.loguploader.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import eu.elnotia.loguploader.R
import eu.elnotia.loguploader.ui.components.AdvancedServerDialog
import eu.elnotia.loguploader.viewmodel.AppViewModel
import java.net.URI
import kotlinx.coroutines.launch

/**
 * Accepts only ASCII letters and digits, between 8 and 15 characters, matched against the whole
 * string. For example, "Cam12345" has 8 characters and passes, "abc" is too short, "cam_1234"
 * fails on the underscore, and an empty string fails.
 */
fun isValidAlias(input: String): Boolean {
    // The regex is built again on every call, which is why the caller caches the result per alias
    // value.
    val regex = Regex("^[A-Za-z0-9]{8,15}$")
    return regex.matches(input)
}

@Composable
fun LoginScreen(viewModel: AppViewModel, navController: NavController) {
    // Lets the whole form scroll, so the fields can still be reached when the keyboard takes up
    // space.
    val scrollState = rememberScrollState()
    // Each collectAsState subscribes to a view model flow, so any change to that value recomposes
    // the screen with the new value.
    val user by viewModel.user.collectAsState()
    val pass by viewModel.pass.collectAsState()
    val tenant by viewModel.tenant.collectAsState()
    val rtmpPort by viewModel.rtmpPort.collectAsState()
    val alias by viewModel.alias.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val loginError by viewModel.loginError.collectAsState()
    val token by viewModel.token.collectAsState()
    // Keyed on what the rule reads, so a login or logout recomposes the signed-in parts.
    val isLoggedIn = remember(token, tenant, rtmpPort, alias) { viewModel.isLoggedIn() }
    // Keyed on alias, so the regex runs again only when the alias text changes, not on every
    // recomposition.
    val isAliasValid = remember(alias) { isValidAlias(alias) }
    val customBaseUrl by viewModel.customBaseUrl.collectAsState()
    // Both flags are held with remember and not saved, so the dialog starts closed and the
    // password starts hidden each time the screen enters composition.
    var showAdvancedDialog by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    val installationId by viewModel.installationId.collectAsState()

    // imePadding keeps the content clear of the on-screen keyboard, and verticalScroll lets it be
    // moved into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1 gives the title all the width the 60.dp logo does not use, and bottom
            // alignment lines it up with the foot of the logo.
            Text(
                text = stringResource(id = R.string.login_title),
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .padding(bottom = 8.dp),
                style = MaterialTheme.typography.subtitle2.copy(
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.sp
                )
            )
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .padding(end = 8.dp)
            )
        }

        // Two columns of equal weight split the width in half, with a 16.dp gap between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Every field uses the same minimum height: 16 * 3.5 = 56.dp, with 14.sp text.
                OutlinedTextField(
                    value = user,
                    onValueChange = viewModel::updateUser,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = (16 * 3.5).dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, lineHeight = 14.sp),
                    label = { Text("User") },
                    singleLine = true
                )

                OutlinedTextField(
                    value = pass,
                    onValueChange = viewModel::updatePass,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = (16 * 3.5).dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, lineHeight = 14.sp),
                    label = { Text("Password") },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(
                                imageVector = if (passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                contentDescription = null
                            )
                        }
                    },
                    singleLine = true
                )
                // The field is marked as an error only when it holds text that fails the alias
                // rule, so an empty field is not flagged.
                OutlinedTextField(
                    value = alias,
                    onValueChange = viewModel::updateAlias,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = (16 * 3.5).dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, lineHeight = 14.sp),
                    label = { Text("Alias") },
                    isError = alias.isNotBlank() && !isAliasValid,
                    singleLine = true
                )
                // This uses the same condition as isError above, so the red message and the red
                // outline appear together.
                if (alias.isNotBlank() && !isAliasValid) {
                    Text(
                        text = stringResource(R.string.invalid_alias_message),
                        color = Color.Red,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                    )
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = tenant,
                    onValueChange = viewModel::updateTenant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = (16 * 3.5).dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, lineHeight = 14.sp),
                    label = { Text("Tenant") },
                    singleLine = true
                )

                // The port is kept as a String and is not checked here. It is not needed to enable
                // sign-in, but the address below needs it.
                OutlinedTextField(
                    value = rtmpPort,
                    onValueChange = viewModel::updateRtmpPort,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = (16 * 3.5).dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, lineHeight = 14.sp),
                    label = { Text("RTMP Port") },
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(8.dp))
                // The whole row opens the advanced dialog. The logout icon inside it has its own
                // clickable, so a tap on the icon logs out rather than opening the dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .clickable { showAdvancedDialog = true },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = stringResource(R.string.advanced_config),
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(id = R.string.advanced_config),
                        fontSize = 14.sp
                    )
                    // The weighted spacer takes the rest of the width, which pushes the logout
                    // icon to the far end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    if (isLoggedIn){
                        Icon(
                            imageVector = Icons.Default.ExitToApp,
                            contentDescription = stringResource(id = R.string.logout),
                            modifier = Modifier
                                .size(24.dp)
                                .clickable {
                                    // Launched in the screen's scope, so it is cancelled if the
                                    // screen leaves composition before it finishes.
                                    coroutineScope.launch {
                                        performLogout(viewModel, navController)
                                    }
                                },
                            tint = MaterialTheme.colors.onSurface
                        )
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        // Sign-in needs user, password, tenant and alias to be non-blank, the alias to pass
        // isValidAlias, and installationId to be non-blank. The RTMP port is not required.
        val isLoginEnabled = listOf(user, pass, tenant, alias).all { it.isNotBlank() } && isAliasValid  && installationId.isNotBlank()

        Button(
            onClick = {
                coroutineScope.launch {
                    // loginError is passed as it was read in the composition that built this click
                    // handler, not as a value read again after the launch.
                    performLogin(viewModel, navController, loginError)
                }
            },
            modifier = Modifier.fillMaxWidth(0.5f),
            enabled = isLoginEnabled
        ) {
            Text(text = "Sign-In")
        }
        // An error is shown only when it is non-null and holds more than whitespace.
        if (!loginError.isNullOrBlank()) {
            Text(
                text = loginError ?: "",
                color = Color.Red,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 4.dp)
            )
        }

        if (isLoggedIn) {
            // Besides being logged in, the address needs no error and a non-blank tenant, port and
            // alias, because each of these goes into the text below.
            if (loginError.isNullOrBlank() && tenant.isNotBlank() && rtmpPort.isNotBlank() && alias.isNotBlank()) {
                Text(
                    text = stringResource(R.string.rtmp_url),
                    style = MaterialTheme.typography.subtitle2.copy(
                        fontWeight = FontWeight.Medium,
                        fontSize = 14.sp
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp)
                )
                val clipboardManager = LocalClipboardManager.current
                val serverBaseUrlRtmp = stringResource(R.string.server_base_url_rtmp)
                // Only the host part of the custom base URL is used. A value that fails to parse
                // gives an empty host, and so does a value with no scheme, which parses with a
                // null host. In both cases the text then reads tenant followed by ".:" and the
                // port.
                val serverBaseUrl = try {
                    val uri = URI(customBaseUrl)
                    uri.host ?: ""
                } catch (e: Exception) {
                    ""
                }
                val serverBaseUrlLive = stringResource(R.string.server_base_url_live)

                // Pieces in order: RTMP prefix resource, tenant, ".", host, ":", port, live path
                // resource, installationId, "/", alias. For example, with tenant t1, port 1935 and
                // alias Cam12345, the middle reads "t1.<host>:1935" and the text ends in
                // "/Cam12345".
                val copyableText = "${serverBaseUrlRtmp}${tenant}.${serverBaseUrl}:${rtmpPort}${serverBaseUrlLive}${installationId}/${alias}"

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .clickable {
                            // Tapping anywhere on the card copies the full text, even when the
                            // visible line is cut off with an ellipsis.
                            clipboardManager.setText(AnnotatedString(copyableText))
                        },
                    shape = RoundedCornerShape(4.dp),
                    elevation = 4.dp
                ) {
                    Row(
                        modifier = Modifier
                            .padding(8.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Limited to one line with an ellipsis so a long address does not push the
                        // copy icon out of the row.
                        Text(
                            text = copyableText,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.body2.copy(fontSize = 11.sp, lineHeight = 13.sp),
                            color = Color.Black,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = stringResource(R.string.copy_icon_description),
                            modifier = Modifier.size(14.dp),
                            tint = Color.Gray
                        )
                    }
                }
            }
        }
    }

    // Placed outside the Column, so the dialog is not part of the scrolled layout and shows
    // whenever the flag is set.
    if (showAdvancedDialog) {
        AdvancedServerDialog(
            initialBaseUrl = customBaseUrl,
            onDismiss = { showAdvancedDialog = false },
            onConfirm = { newBaseUrl ->
                if (newBaseUrl != customBaseUrl) {
                    // This branch runs only when the confirmed URL differs from the current one,
                    // so confirming the same URL keeps the session as it is.
                    viewModel.logout()
                    // Unlike the Sign-In button's rule, this check does not look at alias validity
                    // or installationId.
                    val loginFieldsFilled = listOf(user, pass, tenant, alias).all { it.isNotBlank() }
                    val urlSaved = viewModel.updateCustomBaseUrl(newBaseUrl)
                    // Automatic sign-in is tried only when all four fields hold text; otherwise
                    // the user stays signed out after the URL change.
                    if (loginFieldsFilled) {
                        // Runs in the screen's scope, so it is cancelled if the screen leaves
                        // composition before it finishes. The login reads the stored URL, so it
                        // waits for the new one to be saved.
                        coroutineScope.launch {
                            urlSaved.join()
                            autoLogin(viewModel, navController)
                        }
                    }
                }
            }
        )
    }
}
