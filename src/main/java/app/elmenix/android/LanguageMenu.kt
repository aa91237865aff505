/*
 * A text button with a globe icon and the current language's name opens a dropdown of
 * model.availableLanguages, and each entry can switch the language. Whether the menu is open is
 * local remembered state. The button label and the check mark both follow model.locale, so after
 * model.language runs they update on the next recomposition.
 */
package app.elmenix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sign-in screen's language menu: the current language by its native name, opening the list
 * of model.availableLanguages. Picking one calls model.language, as the profile's select does
 * before it also saves the account preference.
 */
@Composable
fun LanguageMenu(model: AppModel) {
    // Remembered without a key, so it lasts across recompositions but starts closed each time the
    // menu enters composition again.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) {
            Icon(Icons.Outlined.Language, model.text("Language"), Modifier.size(16.dp), tint = Colors.muted)
            Spacer(Modifier.width(6.dp))
            // The label is the name paired with model.locale. If no pair matches, for example
            // locale "pt" when only "pt-BR" is listed, the raw code "pt" is shown instead.
            Text(model.availableLanguages.firstOrNull { it.first == model.locale }?.second ?: model.locale, color = Colors.ink, fontSize = 13.sp)
            Icon(Icons.Outlined.ExpandMore, null, Modifier.size(18.dp), tint = Colors.muted)
        }
        // Dismissing by tapping outside or pressing back has to reset open, or the button could
        // not open the menu again.
        DropdownMenu(open, { open = false }) {
            // Picking an entry closes the menu before switching the language. The check mark goes
            // on the entry whose code equals model.locale.
            model.availableLanguages.forEach { (code, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        open = false
                        model.language(code)
                    },
                    trailingIcon = if (code == model.locale) { { Icon(Icons.Outlined.Check, null, tint = Colors.blue) } } else null,
                )
            }
        }
    }
}
