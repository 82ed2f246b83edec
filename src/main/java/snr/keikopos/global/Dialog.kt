package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.RotateLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.atStartOfDayIn
import snr.keikopos.theme.orangeMaterial

/**
 * Custom dialog with title, message, and up to three buttons (Confirm, Deny, Cancel).
 *
 * ## Layout
 * - Card with surface color, icon, title, message/content, and action buttons.
 * - Buttons: Confirm (left), Deny + Cancel (right) when enabled.
 * - Adaptive width using [CommonUiDimens.isWideScreen].
 *
 * ## Button Configuration
 * - [buttonCount]: Number of buttons (1 = Confirm only, 2 = Confirm + Deny, 3 = Confirm + Deny + Cancel).
 * - [confirmText], [denyText], [cancelText]: Custom button labels.
 * - [onDeny], [onCancel]: Callbacks for Deny and Cancel buttons.
 *
 * ## Dialog Type
 * - [dialogType] supplies the default icon and tint ([DialogType.INFO] by default).
 *
 * ## Content Mode
 * - Pass [message] for simple text content, OR
 * - Pass [content] composable for custom UI (e.g., password fields).
 *
 * ## Keyboard Navigation
 * - Tab/arrows to move between buttons.
 * - Enter to activate focused button.
 * - Escape to cancel (or deny if no cancel).
 *
 * @param title Dialog title text.
 * @param message Dialog message text (use [content] for custom UI instead).
 * @param onConfirm Callback when Confirm button is clicked.
 * @param onDeny Callback when Deny button is clicked.
 * @param onCancel Callback when Cancel button is clicked.
 * @param confirmText Text for Confirm button ("Ya" default).
 * @param denyText Text for Deny button ("Tidak" default).
 * @param cancelText Text for Cancel button ("Batal" default).
 * @param isLoading Hides the button icons while true.
 * @param buttonCount Number of buttons to show (1-3, default 3).
 * @param dialogType Preset type supplying the default icon and tint.
 * @param icon Leading icon (null to hide). Defaults to dialogType.icon.
 * @param iconTint Tint color for icon. Defaults to dialogType.tint, or the theme primary when unspecified.
 * @param screenWidthFraction Width fraction of the screen (default 0.4f on wide screens, 0.9f otherwise).
 * @param dismissOnBackPress Whether dialog can be dismissed by back press.
 * @param dismissOnClickOutside Whether dialog can be dismissed by clicking outside.
 * @param focusFirstInput Optional FocusRequester to prioritize input field focus.
 * @param content Optional custom content composable (replaces [message]).
 */
@Composable
fun CustomDialog(
    title: String,
    message: String? = null,
    onConfirm: (() -> Unit)? = null,
    onDeny: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    // Button configuration
    confirmText: String = "Ya",
    denyText: String = "Tidak",
    cancelText: String = "Batal",
    isLoading: Boolean = false,
    // Button count (clamped to 1..3)
    buttonCount: Int = 3,
    // Other names some screens use: onDismiss = deny (or the only action when there is no
    // onConfirm), onCancelDialog = cancel, confirm/cancel/closeButtonText = confirm/deny/cancelText
    onDismiss: (() -> Unit)? = null,
    onCancelDialog: (() -> Unit)? = null,
    confirmButtonText: String? = null,
    cancelButtonText: String? = null,
    closeButtonText: String? = null,
    type: DialogType? = null,
    widthFraction: Float? = null,
    // Dialog type preset - supplies the default icon and iconTint
    dialogType: DialogType = type ?: DialogType.INFO,
    // Visual customization (can override preset)
    icon: ImageVector? = dialogType.icon,
    iconTint: Color = dialogType.tint.takeIf { it != Color.Unspecified }
        ?: MaterialTheme.colorScheme.primary,
    screenWidthFraction: Float = widthFraction ?: if (CommonUiDimens.isWideScreen()) 0.4f else 0.9f,
    // Behavior
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    // Optional focus control for custom content
    focusFirstInput: FocusRequester? = null,
    // Content mode - if null, uses simple message text
    content: (@Composable () -> Unit)? = null
) {
    val onDeny = onDeny ?: onDismiss.takeIf { onConfirm != null }
    val onConfirm = onConfirm ?: onDismiss ?: {}
    val onCancel = onCancel ?: onCancelDialog
    val confirmText = confirmButtonText ?: confirmText
    val denyText = cancelButtonText ?: denyText
    val cancelText = closeButtonText ?: cancelText
    // Derive visibility from counts (counts drive layout)
    val effectiveCount = buttonCount.coerceIn(1, 3)
    // Deny needs both a count of at least 2 and a callback; a count of 2 with onDeny null shows
    // Confirm alone, laid out with SpaceBetween.
    val showDeny = effectiveCount >= 2 && onDeny != null
    // Cancel appears only at count 3 with onCancel set; e.g. buttonCount = 5 is clamped to 3.
    val showCancel = effectiveCount == 3 && onCancel != null

    // A non-null requester means an input field owns initial focus and Enter confirms from
    // anywhere in the dialog.
    val hasInputFocus = focusFirstInput != null

    // Focus management
    val focusManager = LocalFocusManager.current
    val confirmFocusRequester = remember { FocusRequester() }
    val denyFocusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }

    // Compute icon background color
    val iconBackgroundColor = iconTint.copy(alpha = 0.12f)

    // Runs once per entry into composition; focus is only moved when a hardware keyboard exists,
    // so touch devices do not get an unexpected focused button or keyboard.
    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) {
            if (hasInputFocus) {
                focusFirstInput?.requestFocus()
            } else {
                confirmFocusRequester.requestFocus()
            }
        }
    }

    // onDismissRequest is a no-op, so back press and outside taps never close this dialog even
    // when the dismiss flags are true; only the button callbacks end it.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false
        )
    ) {
        CommonDraggableSurface(
            modifier = Modifier
                .fillMaxWidth(screenWidthFraction)
                .padding(24.dp),
            shape = RoundedCornerShape(CommonUiDimens.cornerLg),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 20.dp)
                    .widthIn(max = 400.dp)
                    .onPreviewKeyEvent { event ->
                        // Dialog-wide shortcuts: Escape dismisses, Enter confirms from input fields
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Escape prefers Cancel over Deny and is left unhandled when neither is
                        // shown, so a single-button dialog ignores it.
                        when (event.key) {
                            Key.Escape -> when {
                                showCancel -> {
                                    onCancel?.invoke()
                                    true
                                }
                                showDeny -> {
                                    onDeny?.invoke()
                                    true
                                }
                                else -> false
                            }
                            // Only with input focus does Enter confirm here; otherwise Enter is
                            // left to the focused button's own handler so Deny or Cancel are not
                            // overridden.
                            Key.Enter, Key.NumPadEnter -> if (hasInputFocus) {
                                // Focus is cleared before confirming so the input field drops
                                // focus and any soft keyboard before onConfirm runs.
                                focusManager.clearFocus()
                                onConfirm()
                                true
                            } else {
                                false
                            }
                            else -> false
                        }
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon in tinted circle
                if (icon != null) {
                    // A 56dp circle of the tint at 12% alpha behind a 28dp icon; hidden entirely
                    // when icon is null.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(iconBackgroundColor, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Empty content description marks the icon as decorative since the title
                        // carries the meaning.
                        Icon(
                            icon,
                            "",
                            modifier = Modifier.size(28.dp),
                            tint = iconTint
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // Title
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )

                // Content (either custom content or simple message)
                if (message != null || content != null) {
                    Spacer(Modifier.height(12.dp))
                    // Custom content wins when both are given; message is then ignored.
                    if (content != null) {
                        content()
                    } else if (message != null) {
                        Text(
                            message,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // Fixed gap before the buttons even when there is no message or content.
                Spacer(Modifier.height(20.dp))

                // Button layout: counts drive layout
                // 1 button: centered
                // 2 buttons: Confirm (left) + Deny (right)
                // 3 buttons: Confirm (left) + Deny + Cancel (grouped right)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (effectiveCount == 1) {
                        // With one button the confirm button is centred; otherwise SpaceBetween
                        // pushes the Deny/Cancel group to the right edge.
                        Arrangement.Center
                    } else {
                        Arrangement.SpaceBetween
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Confirm button (OK when single, confirmText otherwise)
                    CustomOutlinedButton(
                        if (effectiveCount == 1) "OK" else confirmText,
                        onConfirm,
                        Modifier
                            .focusRequester(confirmFocusRequester)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Enter on Confirm calls onConfirm directly rather than relying on
                                // the button's click handling.
                                when (event.key) {
                                    Key.Enter, Key.NumPadEnter -> {
                                        onConfirm()
                                        true
                                    }
                                    // Tab and Right move to Deny first, or to Cancel if Deny is
                                    // hidden; with a single button they are passed on to default
                                    // handling.
                                    Key.DirectionRight, Key.Tab -> when {
                                        showDeny -> {
                                            denyFocusRequester.requestFocus()
                                            true
                                        }
                                        showCancel -> {
                                            cancelFocusRequester.requestFocus()
                                            true
                                        }
                                        else -> false
                                    }
                                    else -> false
                                }
                            }
                            .height(48.dp),
                        if (isLoading) null else Icons.Outlined.CheckCircle
                    )

                    // showCancel is checked first because it implies a count of 3, where Deny and
                    // Cancel are grouped in one row.
                    when {
                        showCancel -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Deny is shown beside Cancel only when showDeny is true, which
                                // guarantees onDeny is set.
                                if (showDeny) CustomOutlinedButton(
                                    denyText,
                                    onDeny!!,
                                    Modifier
                                        .focusRequester(denyFocusRequester)
                                        .onPreviewKeyEvent { event ->
                                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                            when (event.key) {
                                                Key.DirectionRight, Key.Tab -> {
                                                    cancelFocusRequester.requestFocus()
                                                    true
                                                }
                                                Key.DirectionLeft -> {
                                                    confirmFocusRequester.requestFocus()
                                                    true
                                                }
                                                else -> false
                                            }
                                        }
                                        .height(48.dp),
                                    if (isLoading) null else Icons.AutoMirrored.Outlined.RotateLeft,
                                    contentColor = orangeMaterial
                                )
                                CustomOutlinedButton(
                                    cancelText,
                                    onCancel,
                                    Modifier
                                        .focusRequester(cancelFocusRequester)
                                        .onPreviewKeyEvent { event ->
                                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                            when (event.key) {
                                                Key.DirectionLeft -> {
                                                    if (showDeny) denyFocusRequester.requestFocus() else confirmFocusRequester.requestFocus()
                                                    true
                                                }
                                                else -> false
                                            }
                                        }
                                        .height(48.dp),
                                    if (isLoading) null else Icons.Default.Close
                                )
                            }
                        }
                        // Count 2 or count 3 without onCancel: Deny alone on the right, and
                        // Right/Tab from it are not handled.
                        showDeny -> {
                            CustomOutlinedButton(
                                denyText,
                                onDeny,
                                Modifier
                                    .focusRequester(denyFocusRequester)
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                        when (event.key) {
                                            Key.DirectionLeft -> {
                                                confirmFocusRequester.requestFocus()
                                                true
                                            }
                                            else -> false
                                        }
                                    }
                                    .height(48.dp),
                                if (isLoading) null else Icons.AutoMirrored.Outlined.RotateLeft,
                                contentColor = orangeMaterial
                            )
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}

/**
 * Modal Bottom Sheet with rounded corners for a card-like appearance.
 *
 * The [ModalBottomSheet] itself is transparent and has no drag handle; the inner column
 * draws the rounded background and its own drag handle.
 *
 * Features:
 * - Extra-large rounded corners
 * - Tapping the space above the sheet dismisses it
 * - Supports swipe-to-dismiss
 *
 * @param onDismissRequest Callback when user dismisses the sheet (tap overlay or swipe down)
 * @param modifier Modifier for the sheet container
 * @param sheetState State for controlling the sheet's expanded/collapsed position
 * @param containerColor Background color of the sheet (default: surface)
 * @param content Content composable with ColumnScope for building sheet UI
 *
 * @see CommonManagedModalBottomSheet For state-managed wrapper that handles visibility and dismissal
 */
@Composable
@Deprecated(
    "Use CustomDialog(onConfirm=, onDeny=, onCancel=) instead",
    replaceWith = ReplaceWith(
        "CustomDialog(title=title, message=message, onConfirm=onYes, onDeny=onNo, onCancel=onCancel, " +
        "confirmText=yesText, denyText=noText, cancelText=cancelText, " +
        "isLoading=isLoading, buttonCount=buttonCount, icon=icon, iconTint=iconTint)"
    )
)
/**
 * Deprecated with a replacement that targets CustomDialog, yet still used by
 * CommonManagedModalBottomSheet.
 */
fun CommonModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit
) {
    // Drag handle disabled here because a custom one is drawn inside the rounded column below.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = Color.Transparent, // Make ModalBottomSheet transparent so inner Column controls the visual background/shape
        dragHandle = null
    ) {
        // We use a BoxWithConstraints to get the maxHeight of the sheet area
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            // Sheet height measured so the tappable top gap scales, e.g. 800dp tall gives a 64dp
            // gap.
            val fullHeight = maxHeight
            
            // The outer column fills the sheet so the 8% spacer sits above a column taking the
            // remaining height via weight.
            Column(modifier = Modifier.fillMaxSize()) {
                // Top spacing that is clickable to dismiss the sheet (simulating backdrop click)
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(fullHeight * 0.08f)
                        .clickable(onClick = onDismissRequest)
                )
                
                // This Column draws the rounded sheet background below the spacing.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f) // Make it fill the remaining height below the spacing
                        .background(containerColor, MaterialTheme.shapes.extraLarge)
                        .navigationBarsPadding(),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Drag Handle
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 0.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Handle is visual only; dragging is handled by ModalBottomSheet itself.
                        Surface(
                            modifier = Modifier.size(width = 36.dp, height = 4.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                        ) {}
                    }
                    
                    // Content is placed after the handle inside the rounded background, with
                    // navigation bar padding applied.
                    content()
                }
            }
        }
    }
}

/**
 * Managed wrapper for [CommonModalBottomSheet] that handles the dismiss animation lifecycle.
 *
 * Use this when you control sheet visibility with a boolean state (e.g., `showSheet`).
 * The component handles:
 * - Animating the sheet's hide transition before calling [onDismiss]
 * - Cleaning up by only rendering when [show] is true
 *
 * ## Usage Pattern
 * ```kotlin
 * var showSheet by remember { mutableStateOf(false) }
 * val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
 *
 * CommonManagedModalBottomSheet(
 *     show = showSheet,
 *     onDismiss = { showSheet = false },
 *     sheetState = sheetState
 * ) {
 *     Text("Sheet content")
 * }
 * ```
 *
 * @param show Whether to display the sheet
 * @param onDismiss Callback to set sheet visibility to false
 * @param sheetState State for controlling the sheet's expanded/collapsed position
 * @param modifier Modifier for the sheet container
 * @param containerColor Background color of the sheet (default: surface)
 * @param content Content composable with ColumnScope for building sheet UI
 *
 * @see CommonModalBottomSheet The underlying sheet component
 * @see CommonResponsiveSheet For adaptive sheet/dialog switching
 */
@Composable
fun CommonManagedModalBottomSheet(
    show: Boolean = true,
    onDismiss: () -> Unit = {},
    sheetState: SheetState,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    // Other names some screens use for show and onDismiss
    showSheet: Boolean? = null,
    isVisible: Boolean? = null,
    onDismissRequest: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val show = showSheet ?: isVisible ?: show
    val onDismiss = onDismissRequest ?: onClose ?: onDismiss
    val coroutineScope = rememberCoroutineScope()
    
    // Only show the sheet when show = true
    if (!show) return
    
    CommonModalBottomSheet(
        onDismissRequest = {
            coroutineScope.launch {
                // Waits for the hide animation to finish before onDismiss flips show to false;
                // reversing the order would remove the sheet mid-animation.
                sheetState.hide()
                onDismiss()
            }
        },
        modifier = modifier,
        sheetState = sheetState,
        containerColor = containerColor,
        content = content
    )
}

/**
 * Responsive sheet component that switches between
 * [CommonModalBottomSheet] (mobile) and [Dialog] (wide screen).
 *
 * ## Adaptive Behavior
 * - **Wide screen**: Centered dialog
 * - **Mobile/compact**: Delegates to [CommonManagedModalBottomSheet]
 *
 * ## Usage Pattern
 * ```kotlin
 * CommonResponsiveSheet(
 *     show = showPicker,
 *     onDismiss = { showPicker = false },
 *     sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
 * ) {
 *     Text("Picker content - works on all screen sizes")
 * }
 * ```
 *
 * @param show Whether to display the dialog/sheet
 * @param onDismiss Callback to set visibility to false
 * @param sheetState State for controlling the sheet's expanded/collapsed position
 * @param modifier Modifier for the sheet container
 * @param containerColor Background color (default: surface)
 * @param isWideScreen Whether to show the dialog form (default: [CommonUiDimens.isWideScreen])
 * @param dialogWidthFraction Fraction of screen width for wide screens (default: 1.0f for full width)
 * @param content Content composable with ColumnScope for building UI
 */
@Composable
fun CommonResponsiveSheet(
    show: Boolean = true,
    onDismiss: () -> Unit = {},
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    isWideScreen: Boolean = CommonUiDimens.isWideScreen(),
    dialogWidthFraction: Float = 1f,
    // Other names some screens use for show, onDismiss, isWideScreen and dialogWidthFraction
    showSheet: Boolean? = null,
    visible: Boolean? = null,
    isVisible: Boolean? = null,
    expand: Boolean? = null,
    onDismissRequest: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    centerModal: Boolean? = null,
    isDesktop: Boolean? = null,
    isTablet: Boolean? = null,
    isWideScreenState: Boolean? = null,
    widthRatio: Float? = null,
    widthFraction: Float? = null,
    maxWidthFraction: Float? = null,
    dialogWidth: Float? = null,
    bodyWidthFraction: Float? = null,
    sheetWidthFraction: Float? = null,
    platformWidth: Float? = null,
    expandedReferenceWidth: Float? = null,
    // Height of the bottom sheet as a fraction of the window (narrow screens only)
    sheetHeightFraction: Float? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val show = showSheet ?: visible ?: isVisible ?: expand ?: show
    val onDismiss = onDismissRequest ?: onClose ?: onDismiss
    val isWideScreen = centerModal ?: isDesktop ?: isTablet ?: isWideScreenState ?: isWideScreen
    val dialogWidthFraction = widthRatio ?: widthFraction ?: maxWidthFraction ?: dialogWidth ?: bodyWidthFraction
        ?: sheetWidthFraction ?: platformWidth ?: expandedReferenceWidth ?: dialogWidthFraction
    // Nothing is composed while hidden, so sheetState is not reset by this function.
    if (!show) return

    if (isWideScreen) {
        // Desktop/Wide: Centered Dialog
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // wrapContentHeight keeps the dialog sized to its content instead of stretching like
            // the sheet.
            CommonDraggableSurface(
                modifier = Modifier
                    .fillMaxWidth(dialogWidthFraction)
                    .wrapContentHeight()
                    .padding(16.dp),
                shape = MaterialTheme.shapes.large,
                color = containerColor
            ) {
                // Column gives content the ColumnScope it requires in the dialog branch as well.
                Column(modifier = Modifier) {
                    content()
                }
            }
        }
    } else {
        // Mobile: Bottom Sheet
        CommonManagedModalBottomSheet(
            show = true,
            onDismiss = onDismiss,
            sheetState = sheetState,
            modifier = if (sheetHeightFraction != null) modifier.fillMaxHeight(sheetHeightFraction) else modifier,
            containerColor = containerColor,
            content = content
        )
    }
}

/**
 * Material 3 DatePicker dialog.
 *
 * ## Usage Pattern
 * ```kotlin
 * var showDatePicker by remember { mutableStateOf(false) }
 *
 * if (showDatePicker) {
 *     CommonDatePickerDialog(
 *         initialDate = currentDate,
 *         onDateSelected = { selectedDate -> showDatePicker = false },
 *         onDismiss = { showDatePicker = false }
 *     )
 * }
 * ```
 *
 * @param initialDate Initial date to display (ISO format: "yyyy-MM-dd"), null for today
 * @param onDateSelected Callback with selected date in "yyyy-MM-dd" format
 * @param onDismiss Callback when picker is closed (confirmed, cancelled or outside tap)
 */
@Composable
fun CommonDatePickerDialog(
    initialDate: String?,
    onDateSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Falls back to the current instant when initialDate is null or fails LocalDate.parse, e.g.
    // "2024-13-01" or "" both open on today.
    val initialMillis = try {
        initialDate?.let {
            val date = kotlinx.datetime.LocalDate.parse(it)
            // Midnight UTC is used because the picker's selected millis are read back in UTC
            // below, so "2024-03-05" round-trips to the same date.
            date.atStartOfDayIn(kotlinx.datetime.TimeZone.UTC).toEpochMilliseconds()
        } ?: Clock.System.now().toEpochMilliseconds()
    } catch (_: Exception) {
        Clock.System.now().toEpochMilliseconds()
    }

    // Remembered once, so a later change of initialDate does not move the selection.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis
    )

    // Material 3 DatePickerDialog on all platforms
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = remember(datePickerState, onDismiss, onDateSelected) {
                    {
                        // Null when the user cleared the selection; then no date is reported, but
                        // onDismiss still runs so the dialog closes.
                        val selectedMillis = datePickerState.selectedDateMillis
                        if (selectedMillis != null) {
                            // Converted in UTC to match how initialMillis was built; using the
                            // local zone could shift the date by one day west of UTC.
                            val selectedDate = kotlin.time.Instant.fromEpochMilliseconds(selectedMillis)
                                .toLocalDateTime(kotlinx.datetime.TimeZone.UTC)
                                .date
                                .toString()
                            onDateSelected(selectedDate)
                        }
                        // Called after onDateSelected on every confirm, so callers should not also
                        // hide the picker expecting a single callback.
                        onDismiss()
                    }
                }
            ) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only dismisses; onDateSelected is not called.
                Text("Batal")
            }
        }
    ) {
        DatePicker(state = datePickerState)
    }
}
