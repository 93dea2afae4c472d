package com.velnevo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where the app is: the last entry of VelnevoApp's back stack shows. */
private sealed interface Nav {
    object SignIn : Nav
    object List : Nav
    object Add : Nav
    object Scan : Nav
    object Account : Nav
    data class Pin(val mode: PinMode, val afterSignIn: Boolean = false) : Nav
    data class Detail(val id: Int) : Nav
    data class Settings(val id: Int, val name: String) : Nav
    data class Edit(val id: Int) : Nav
}

/** The app's content: which screen shows, and each screen's callbacks handed on. */
@Composable
fun VelnevoApp() = NxTheme {
    val stack = remember { mutableStateListOf<Nav>(if (Api.token == null) Nav.SignIn else Nav.List) }
    // A cold start with a saved session and a PIN opens on the lock screen.
    var coldLock by remember { mutableStateOf(Api.token != null && Security.pinSet) }
    fun go(n: Nav) { stack.add(n) }
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun reset(vararg n: Nav) { stack.clear(); stack.addAll(n) }
    val onAuthLost = { reset(Nav.SignIn) }
    val afterSignIn = {
        if (!Security.pinSet && !Security.setupOffered) reset(Nav.List, Nav.Pin(PinMode.Setup, afterSignIn = true))
        else reset(Nav.List)
    }

    if (coldLock || AppLock.lockNow) {
        UnlockScreen(
            onUnlocked = { coldLock = false; AppLock.lockNow = false },
            onUsePassword = { coldLock = false; AppLock.lockNow = false; reset(Nav.SignIn) },
        )
        return@NxTheme
    }
    BackHandler(enabled = stack.size > 1) { back() }
    when (val s = stack.last()) {
        Nav.SignIn -> SignInScreen(onSignedIn = afterSignIn)
        Nav.List -> SensorListScreen(onOpen = { go(Nav.Detail(it)) }, onAdd = { go(Nav.Add) },
            onAccount = { go(Nav.Account) }, onAuthLost = onAuthLost)
        is Nav.Detail -> SensorDetailScreen(s.id, onBack = ::back, onSettings = { go(Nav.Settings(s.id, it)) },
            onEdit = { go(Nav.Edit(s.id)) }, onAuthLost = onAuthLost)
        is Nav.Settings -> SensorSettingsScreen(s.id, s.name, onBack = ::back, onEdit = { go(Nav.Edit(s.id)) },
            onAuthLost = onAuthLost)
        is Nav.Edit -> EditDeviceScreen(s.id, onBack = ::back, onRemoved = { reset(Nav.List) }, onAuthLost = onAuthLost)
        Nav.Add -> AddDeviceScreen(onBack = ::back, onAdded = { reset(Nav.List, Nav.Detail(it)) },
            onScan = { go(Nav.Scan) }, onAuthLost = onAuthLost)
        Nav.Scan -> BleScanScreen(onBack = ::back, onOpen = { reset(Nav.List, Nav.Detail(it)) }, onAuthLost = onAuthLost)
        Nav.Account -> AccountScreen(onBack = ::back, onPin = { go(Nav.Pin(it)) },
            onSignOut = { Api.logout(); reset(Nav.SignIn) })
        is Nav.Pin -> if (s.afterSignIn) PinFlowScreen(s.mode, onDone = { reset(Nav.List) }, onCancel = { reset(Nav.List) })
            else PinFlowScreen(s.mode, onDone = ::back, onCancel = ::back)
    }
}

/** Username and password sign-in; after a 401 ended the session it says so. */
@Composable
fun SignInScreen(onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf(Api.username) }
    var password by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(navy).systemBarsPadding().padding(24.dp)
            .verticalScroll(rememberScrollState()).imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        AppMark(76)
        Text("Sign in to VelneVo", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (Api.sessionExpired) Text("Your session has ended. Sign in again.", color = warn, fontSize = 13.sp)
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        if (err.isNotBlank()) Text(err, color = fail, fontSize = 13.sp)
        Button(
            onClick = {
                busy = true; err = ""
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.login(user.trim(), password) }
                        onSignedIn()
                    } catch (e: ApiException) { err = e.message ?: "Sign-in failed" }
                    catch (e: Exception) { err = "Network error" }
                    finally { busy = false }
                }
            },
            enabled = user.isNotBlank() && password.isNotBlank() && !busy,
            modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
        ) { Text(if (busy) "Signing in…" else "Sign in") }
    }
}
