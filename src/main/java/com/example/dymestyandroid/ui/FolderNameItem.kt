/*
 * Draws one folder row of a lazy pick list: a folder icon, the name and a check icon on a rounded
 * background. The picked state is shared by all rows and holds the chosen folder name. Each row
 * compares that name with its own to choose its highlight and check icon. Its click runs
 * PickFolderClick, built from the same folder and state.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.utils.UiUtil

class FolderNameItem(
	private val items: List<String>,
	private val picked: MutableState<String?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val folder = items[index]
		// This is an exact string match, so a null pick leaves every row unselected.
		val selectedRow = picked.value == folder
		val baseRowModifier = Modifier
			.fillMaxWidth()
			.background(
				color = if (selectedRow) selectedBackground else Color.White.copy(alpha = 0.35f),
				shape = RoundedCornerShape(AppDimens.cardCorner)
			)
		// Remembering the handler keeps it the same object across recompositions until the folder
		// or the state holder changes.
		val onRowClick = remember(picked, folder) { FolderRecordingsPickAction(folder, picked) }
		val rowClickable = with(UiUtil) {
			baseRowModifier.noRippleClick(onClick = onRowClick)
		}
		// Padding comes after the click modifier, so the padded margin is still inside the
		// clickable area.
		val rowModifier = rowClickable
			.defaultMinSize(minHeight = AppDimens.listRowContent)
			.padding(horizontal = AppDimens.spaceMd)
		val contentColor = primaryBlue
		// Only a name that normalizes to "Default" gets the localized label. Every other name is
		// shown as stored.
		val displayFolderName = if (normalizeLocalFolderName(folder) == "Default")
			stringResource(R.string.file_default)
		else
			folder
		Row(
			modifier = rowModifier,
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			Icon(
				painter = painterResource(R.drawable.icon_folder),
				contentDescription = null,
				modifier = Modifier.size(24.dp),
				tint = contentColor
			)
			Spacer(Modifier.width(14.dp))
			Text(
				displayFolderName,
				Modifier.weight(1f),
				color = contentColor,
				fontSize = 16.sp
			)
			// An unspecified tint keeps the check drawables' own colors instead of tinting them
			// blue.
			Icon(
				painter = painterResource(
					if (selectedRow) R.drawable.ic_check_on_button else R.drawable.ic_check_off
				),
				contentDescription = null,
				modifier = Modifier.size(22.dp),
				tint = Color.Unspecified
			)
		}
	}
}
