/*
 * Provides the shared text-entry composables: plain and styled OutlinedTextField wrappers, a date
 * field that opens a picker, and dropdowns. The two keyboard-driven lists, CustomExposedDropdown
 * and CustomSuggestInput, share ListPopup. ListPopup draws the options under the field, using the
 * field size captured by onGloballyPositioned. Both lists hand key events to DropdownKeyHandler or
 * SuggestKeyHandler through onPreviewKeyEvent. AppDropdownField and SelectField delegate to
 * CustomDropdownField, which leaves the open state to the caller. Read-only fields become
 * clickable through a transparent Box laid over them.
 */
package snr.keikopos.global

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Adds the focus requester and then the focus listener, each only when given. With both null, the
 * receiver comes back unchanged.
 */
private fun Modifier.withFocus(focusRequester: FocusRequester?, onFocusChanged: ((FocusState) -> Unit)?): Modifier =
    (if (focusRequester != null) focusRequester(focusRequester) else this)
        .let { m -> if (onFocusChanged != null) m.onFocusChanged(onFocusChanged) else m }

/**
 * Outlined text field used across the screens. [isReadOnly] is another name for [readOnly];
 * [helperText] shows under the field; the description texts (hint, tooltip, …) show on hover.
 */
@Composable
fun CustomInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    readOnly: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textAlign: TextAlign = TextAlign.Start,
    fontSize: Int? = null,
    fontWeight: FontWeight? = null,
    backgroundColor: Color? = null,
    onFocusChanged: ((FocusState) -> Unit)? = null,
    helperText: String? = null,
    isReadOnly: Boolean? = null,
    hint: String? = null,
    description: String? = null,
    contentDescription: String? = null,
    supportingText: String? = null,
    accessibilityLabel: String? = null,
    accessibilityDescription: String? = null,
    tooltip: String? = null,
    text: String? = null
) {
    // The text parameter is used only as one more tooltip source. It never becomes the field's
    // value or label.
    WithTooltip(tooltip ?: hint ?: description ?: supportingText ?: text ?: contentDescription ?: accessibilityDescription ?: accessibilityLabel) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.withFocus(null, onFocusChanged),
            label = if (label.isNotEmpty()) ({ Text(label) }) else null,
            placeholder = placeholder?.let { { Text(it) } },
            singleLine = singleLine,
            readOnly = isReadOnly ?: readOnly,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            textStyle = MaterialTheme.typography.bodyLarge.merge(
                TextStyle(textAlign = textAlign, fontSize = fontSize?.sp ?: MaterialTheme.typography.bodyLarge.fontSize, fontWeight = fontWeight)
            ),
            supportingText = helperText?.let { { Text(it) } },
            colors = if (backgroundColor != null) OutlinedTextFieldDefaults.colors(
                focusedContainerColor = backgroundColor, unfocusedContainerColor = backgroundColor
            ) else OutlinedTextFieldDefaults.colors()
        )
    }
}

/** Date field (yyyy-MM-dd); a click opens [CommonDatePickerDialog]. [onDateChange] is another name for [onValueChange]. */
@Composable
fun CustomDateInput(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    label: String = "",
    modifier: Modifier = Modifier,
    onDateChange: ((String) -> Unit)? = null,
    onDateSelected: ((String) -> Unit)? = null,
    hint: String? = null,
    contentDescription: String? = null,
    accessibilityDescription: String? = null,
    tooltip: String? = null
) {
    var showPicker by remember { mutableStateOf(false) }
    // The caller's modifier (a row weight, say) goes on the outer Box, the one its parent lays out.
    Box(modifier) { WithTooltip(tooltip ?: hint ?: contentDescription ?: accessibilityDescription) {
        // This inner Box is sized by the text field alone, so the overlay below covers exactly the
        // field.
        Box {
            OutlinedTextField(
                value = value,
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                label = { Text(label) },
                trailingIcon = { Icon(Icons.Default.CalendarMonth, "Pilih tanggal") },
                modifier = Modifier.fillMaxWidth()
            )
            // The read-only field would otherwise take the click itself. This transparent box,
            // sized with matchParentSize so it does not affect measurement, catches a click
            // anywhere on the field.
            Box(Modifier.matchParentSize().clickable { showPicker = true })
        }
    } }
    if (showPicker) {
        CommonDatePickerDialog(
            initialDate = value.take(10).ifBlank { null },
            onDateSelected = { (onValueChange ?: onDateChange ?: onDateSelected)?.invoke(it) },
            onDismiss = { showPicker = false }
        )
    }
}

/**
 * The open list under a field ([fieldSize] in px), as wide as the field. It leaves keyboard focus on
 * the field; a click outside closes it ([dismissedAt] lets the field tell that click from its own).
 */
@Composable
private fun ListPopup(
    expanded: MutableState<Boolean>,
    count: Int,
    fieldSize: IntSize,
    dismissedAt: MutableState<Long>,
    content: LazyListScope.() -> Unit
) {
    // Nothing is drawn while closed or with no rows. In the suggest field, expanded can stay true
    // while the filter matches nothing, so the list reappears once matches return.
    if (!expanded.value || count == 0) return
    Popup(
        offset = IntOffset(0, fieldSize.height),
        onDismissRequest = { expanded.value = false; dismissedAt.value = System.currentTimeMillis() },
        properties = PopupProperties(focusable = false)
    ) {
        Surface(shape = MaterialTheme.shapes.extraSmall, shadowElevation = 6.dp, tonalElevation = 2.dp) {
            // The width is converted from pixels to dp to match the field. Beyond 280 dp the list
            // scrolls.
            LazyColumn(Modifier.width(with(LocalDensity.current) { fieldSize.width.toDp() }).heightIn(max = 280.dp), content = content)
        }
    }
}

/**
 * Read-only field with a list of [options]. Up/Down step through the options, Enter closes the list
 * (or, when closed, calls [onDone]), Esc closes it ([DropdownKeyHandler]). The other parameters are
 * names some screens use for the value, the options and the callbacks.
 */
@Composable
fun CustomExposedDropdown(
    value: String? = "",
    label: String = "",
    options: List<String> = emptyList(),
    onValueChange: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    selectedValue: String? = null,
    selectedOption: String? = null,
    selectedItem: String? = null,
    selected: String? = null,
    items: List<String>? = null,
    onSelected: ((String) -> Unit)? = null,
    onValueChanged: ((String) -> Unit)? = null,
    onOptionSelected: ((String) -> Unit)? = null,
    onSelect: ((String) -> Unit)? = null,
    fontSize: Int? = null,
    placeholder: String? = null,
    focusRequester: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
    onDoneAction: (() -> Unit)? = null,
    fillMaxWidth: Boolean = false,
    isRequired: Boolean = false,
    hint: String? = null,
    contentDescription: String? = null,
    accessibilityDescription: String? = null,
    tooltip: String? = null
) {
    // The first non-null of the value names is shown. A null value with no other name shows an
    // empty field.
    val current = selectedValue ?: selectedOption ?: selectedItem ?: selected ?: value ?: ""
    val all = items ?: options
    // With no callback given, a selection is silently ignored.
    val change: (String) -> Unit = onValueChange ?: onSelected ?: onValueChanged ?: onOptionSelected ?: onSelect ?: {}
    // These are kept as MutableState objects rather than delegated vars, because the key handler
    // and ListPopup receive them and write to them.
    val expanded = remember { mutableStateOf(false) }
    val dismissedAt = remember { mutableStateOf(0L) }
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    // A FocusRequester is always remembered, but it is used only when the caller passes none, so
    // the field can still take focus on click.
    val ownFocus = remember { FocusRequester() }
    val fieldFocus = focusRequester ?: ownFocus
    WithTooltip(tooltip ?: hint ?: contentDescription ?: accessibilityDescription) {
        // Every layout pass records the field's pixel size, which ListPopup uses for the list's
        // width and vertical offset.
        Box((if (fillMaxWidth) modifier.fillMaxWidth() else modifier).onGloballyPositioned { fieldSize = it.size }) {
            OutlinedTextField(
                value = current,
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                label = { Text(if (isRequired) "$label *" else label) },
                placeholder = placeholder?.let { { Text(it) } },
                textStyle = if (fontSize != null) MaterialTheme.typography.bodyLarge.copy(fontSize = fontSize.sp) else MaterialTheme.typography.bodyLarge,
                trailingIcon = { Icon(if (expanded.value) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown, null) },
                modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus)
                    .onPreviewKeyEvent(DropdownKeyHandler(all, change, onDone ?: onDoneAction, current, expanded))
            )
            // For example, the outside press sets dismissedAt to 1000 ms and the click lands at
            // 1120 ms. The difference of 120 ms is within 300 ms, so the list stays closed.
            Box(Modifier.matchParentSize().clickable {
                // A click that just closed the list (outside it) does not open it again.
                if (System.currentTimeMillis() - dismissedAt.value > 300) expanded.value = !expanded.value
                // Focus is requested on every click, so arrow keys and Enter reach the key handler
                // even after the mouse was used.
                fieldFocus.requestFocus()
            })
            ListPopup(expanded, all.size, fieldSize, dismissedAt) {
                val rows = DropdownItemContent(all, current, change, expanded)
                // Rows are built from DropdownItemContent, once for the whole list, and called per
                // index.
                items(all.size, contentType = ItemContentType(all)) { rows(this, it) }
            }
        }
    }
}

/**
 * Text field with a suggestion list filtered from [options] as the user types. Up/Down pick a
 * suggestion, Enter takes it (or the best match) and calls [onEnterPressed], Backspace clears the
 * field ([SuggestKeyHandler]).
 */
@Composable
fun CustomSuggestInput(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    options: List<String>,
    label: String = "",
    modifier: Modifier = Modifier,
    onEnterPressed: (() -> Unit)? = null
) {
    val expanded = remember { mutableStateOf(false) }
    // -1 means no suggestion is highlighted. Every edit of the field resets it to -1.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    // While this flag is true, edits do not open the list. The flag is shared with
    // SuggestKeyHandler.
    val suppressOpen = remember { mutableStateOf(false) }
    // The filter is recomputed only when the options or the text change. It is a case-insensitive
    // substring match on the trimmed text, so " ab" matches "Tablet". Empty text matches every
    // option.
    val filtered = remember(options, value.text) {
        options.filter { it.contains(value.text.trim(), ignoreCase = true) }
    }
    val dismissedAt = remember { mutableStateOf(0L) }
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    // The effect restarts whenever the flag changes, cancelling any earlier run of
    // resetSuppressOpen.
    LaunchedEffect(suppressOpen.value) { resetSuppressOpen(suppressOpen) }
    Box(modifier.onGloballyPositioned { fieldSize = it.size }) {
        // The caller's value is updated first. The list then opens for non-empty text and closes
        // when the field is cleared, unless suppressOpen is set.
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValueChange(it)
                if (!suppressOpen.value) expanded.value = it.text.isNotEmpty()
                selectedIndex.intValue = -1
            },
            singleLine = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth()
                .onPreviewKeyEvent(SuggestKeyHandler(filtered, onValueChange, onEnterPressed, value, expanded, selectedIndex, suppressOpen))
        )
        ListPopup(expanded, filtered.size, fieldSize, dismissedAt) {
            val rows = SuggestItemContent(filtered, value, onValueChange, onEnterPressed, selectedIndex, expanded)
            // Keys combine index and option text, so two identical option strings still get
            // distinct keys.
            items(filtered.size, key = ItemKey({ i, s -> "$i:$s" }, filtered), contentType = ItemContentType(filtered)) { rows(this, it) }
        }
    }
}

/** Plain text field; [defaultFillType] makes it as wide as its parent. */
@Composable
fun BasicField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    defaultFillType: Boolean = true,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier
) {
    // defaultFillType adds fillMaxWidth to the caller's modifier. Otherwise the modifier is used
    // as given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        readOnly = readOnly,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = if (defaultFillType) modifier.fillMaxWidth() else modifier
    )
}

/** Text field; [isNumeric] asks for a number keyboard. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    singleLine: Boolean = true,
    isNumeric: Boolean = false,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isNumeric) KeyboardType.Decimal else KeyboardType.Text,
            // Enter runs the caller's onDone when it gives one, else Next (its onNext, or the next field)
            imeAction = if (keyboardActions.onDone != null) ImeAction.Done else ImeAction.Next
        ),
        keyboardActions = keyboardActions,
        modifier = modifier.withFocus(focusRequester, null)
    )
}

/** Dropdown whose open state the caller holds ([expanded], [onExpandedChange]). */
@Composable
fun AppDropdownField(
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
    placeholder: String = "",
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier
) {
    // The placeholder is passed as CustomDropdownField's label, so it shows as the field's
    // floating label.
    CustomDropdownField(placeholder, selectedOption, onOptionSelected, options, expanded, onExpandedChange, modifier, focusRequester, keyboardActions)
}

/** Dropdown whose open state the caller holds ([expanded], [onExpandedChange]). */
@Composable
fun CustomDropdownField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    options: List<String>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    Box(modifier) {
        // The text itself cannot be edited or clicked open. Only the trailing arrow toggles the
        // menu, through the caller's onExpandedChange.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = {
                IconButton(onClick = { onExpandedChange(!expanded) }) {
                    Icon(if (expanded) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown, null)
                }
            },
            keyboardActions = keyboardActions,
            modifier = Modifier.fillMaxWidth().withFocus(focusRequester, null)
        )
        // The menu is anchored to the surrounding Box. A click outside it asks the caller to close
        // it.
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            // Picking an option reports it first, then asks the caller to close the menu.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    onValueChange(option)
                    onExpandedChange(false)
                })
            }
        }
    }
}

/**
 * Dropdown over code [items] ("1_BULAN"); each is shown as a readable label ("1 Bulan"), and that
 * label is what [value] holds and [onValueChange] receives.
 */
@Composable
fun SelectField(
    label: String,
    items: List<String>,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    // Each code becomes spaced lowercase text, then goes through toProperCase, and the result is
    // remembered per items list. The value must therefore be a label, not a code, for the field to
    // show a match.
    val labels = remember(items) { items.map { it.replace('_', ' ').lowercase().toProperCase() } }
    // While disabled, the menu is passed as closed and any request to open it is turned into
    // false.
    CustomDropdownField(label, value, onValueChange, labels, expanded && enabled, { expanded = it && enabled }, modifier)
}

/** Cashier entry field; Enter calls [onDone]. */
@Composable
fun CashierTextField(
    value: String,
    onValueChange: (String) -> Unit,
    padding: Dp,
    label: String,
    placeholder: String,
    isWideScreen: Boolean,
    focusRequester: FocusRequester,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onFocusChanged: (FocusState) -> Unit = {},
    onDone: () -> Unit = {},
    trailingIcon: (@Composable () -> Unit)? = null
) {
    // Text is 18 sp on wide screens and 16 sp otherwise.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = if (isWideScreen) 18.sp else 16.sp),
        keyboardOptions = keyboardOptions.copy(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        trailingIcon = trailingIcon,
        modifier = Modifier.fillMaxWidth().padding(vertical = padding / 2).withFocus(focusRequester, onFocusChanged)
    )
}

/**
 * Amount field: a label (styled by [labelMod]) over a field that shows [valueRaw] with thousand
 * separators after [prefix]. Enter or Next calls [onNext].
 */
@Composable
fun NominalPickerField(
    label: String,
    valueRaw: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester? = null,
    onNext: (() -> Unit)? = null,
    prefix: String = "",
    labelMod: Modifier = Modifier,
    modifier: Modifier = Modifier
) {
    Column(modifier) {
        Text(label, labelMod, style = MaterialTheme.typography.labelMedium)
        OutlinedTextField(
            value = valueRaw,
            onValueChange = onValueChange,
            singleLine = true,
            prefix = if (prefix.isNotEmpty()) ({ Text(prefix) }) else null,
            visualTransformation = ThousandSeparatorTransformation(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onNext?.invoke() }, onDone = { onNext?.invoke() }),
            modifier = Modifier.fillMaxWidth().withFocus(focusRequester, null)
        )
    }
}
