/*
 * Shows a D-pad navigable profile picker. ProfilePickerScreen reads the profile list and the
 * active id from ProfileStore on each composition and lays them out in a horizontal row, with an
 * add-profile tile at the end. A local managing flag changes what a tap does: normally a tap
 * activates the profile and reports it, but while managing the same tap deletes it.
 * ProfileAvatarItem and AddProfileItem each keep their own interaction source, so focus state can
 * drive their colors. Only one tile at a time gets the shared FocusRequester for initial focus.
 */
package com.belbenix.popplayer.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belbenix.popplayer.data.ProfileStore
import com.belbenix.popplayer.data.UserProfile
import com.belbenix.popplayer.ui.focus.RequestInitialFocus
import com.belbenix.popplayer.ui.focus.dpadHorizontalFocusGroup
import com.belbenix.popplayer.ui.focus.rememberDpadFocused
import com.belbenix.popplayer.ui.focus.tvClickable
import com.belbenix.popplayer.ui.focus.dpadFocusBlue
import com.belbenix.popplayer.ui.theme.AppColors

/**
 * Top-level picker: callers get onSelectProfile after a profile is activated, onAddProfile from
 * the add tile, and onDeletedAll once deletion leaves the store empty.
 */
@Composable
fun ProfilePickerScreen(
    onSelectProfile: (UserProfile) -> Unit,
    onAddProfile: () -> Unit,
    onDeletedAll: () -> Unit = {}
) {
    // Remembered only while the screen stays in composition, so reopening the screen always starts
    // outside managing mode.
    var managing by remember { mutableStateOf(false) }
    val profiles = ProfileStore.profiles
    val activeId = ProfileStore.activeProfileId
    val textPrimary = AppColors.textPrimary
    val textMuted = AppColors.textMuted
    val accent = AppColors.accentFill
    // The single requester is handed to the first profile avatar, or to the add tile when there
    // are no profiles, so exactly one item asks for initial focus.
    val initialFocus = remember { FocusRequester() }

    // Keying on the first profile's id makes the focus request run again when the head of the list
    // changes, for example after the first profile is deleted; with an empty list the key is null.
    RequestInitialFocus(
        requester = initialFocus,
        key = profiles.firstOrNull()?.id
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Quem está assistindo?",
                color = textPrimary,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(40.dp))

            LazyRow(
                modifier = Modifier.dpadHorizontalFocusGroup(),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                contentPadding = PaddingValues(horizontal = 32.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keying rows by id keeps each avatar's remembered interaction source tied to its
                // profile when earlier items are deleted.
                items(profiles, key = { it.id }) { profile ->
                    ProfileAvatarItem(
                        profile = profile,
                        selected = profile.id == activeId,
                        managing = managing,
                        textColor = textPrimary,
                        focusRequester = if (profile == profiles.firstOrNull()) initialFocus else null,
                        onClick = {
                            if (managing) {
                                // After deleting, the store's list is read again instead of the
                                // captured profiles value, which still holds the list from before
                                // the deletion.
                                ProfileStore.deleteProfile(profile.id)
                                if (ProfileStore.profiles.isEmpty()) {
                                    // Managing is cleared before onDeletedAll runs, so the screen
                                    // is not left in delete mode if it stays on display.
                                    managing = false
                                    onDeletedAll()
                                }
                            } else {
                                // The store is activated first, so ProfileStore.activeProfileId
                                // already names this profile when onSelectProfile runs.
                                ProfileStore.activate(profile.id)
                                onSelectProfile(profile)
                            }
                        }
                    )
                }

                item {
                    AddProfileItem(
                        textColor = textPrimary,
                        mutedColor = textMuted,
                        focusRequester = if (profiles.isEmpty()) initialFocus else null,
                        onClick = onAddProfile
                    )
                }
            }

            Spacer(Modifier.height(36.dp))

            // The same button enters and leaves managing mode; its label and color follow the
            // flag.
            TextButton(onClick = { managing = !managing }) {
                Text(
                    text = if (managing) "Concluir" else "Gerenciar perfis",
                    color = if (managing) accent else textMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            if (managing) {
                Text(
                    text = "Toque no perfil para excluir permanentemente",
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * One avatar tile: a 108dp circle plus a single-line name, whose look and tap meaning depend on
 * selected and managing.
 */
@Composable
private fun ProfileAvatarItem(
    profile: UserProfile,
    selected: Boolean,
    managing: Boolean,
    textColor: Color,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is passed to tvClickable below, so its focus events are what set
    // the focused flag used for the label color.
    val focused = rememberDpadFocused(interactionSource)
    // In normal mode this color fills the circle; in managing mode the circle is filled red
    // instead.
    val bg = ProfileStore.colorFor(profile)

    Column(
        modifier = Modifier.widthIn(max = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The white ring marking the active profile is added only outside managing mode, so every
        // tile looks the same while deleting.
        Box(
            modifier = Modifier
                .size(108.dp)
                .then(
                    if (selected && !managing) {
                        Modifier.border(3.dp, textColor, CircleShape)
                    } else Modifier
                )
                .tvClickable(
                    onClick = onClick,
                    shape = CircleShape,
                    color = if (managing) Color(0xFFB71C1C) else bg,
                    focusRequester = focusRequester,
                    interactionSource = interactionSource
                ),
            contentAlignment = Alignment.Center
        ) {
            // Managing swaps the person icon for a delete icon, and that mode also hides the
            // selection badge.
            if (managing) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Excluir",
                    modifier = Modifier.size(40.dp),
                    tint = textColor
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = profile.username,
                    modifier = Modifier.size(52.dp),
                    tint = textColor.copy(alpha = 0.92f)
                )
                // A small green check badge is pinned to the bottom-right corner, inset by 8dp,
                // only for the active profile.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF3DDC84)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Atual",
                            modifier = Modifier.size(16.dp),
                            tint = Color.Black
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The name uses the full text color when the tile is focused or is the active profile, and
        // AppColors.textSecondary otherwise. It is cut with an ellipsis at one line inside the
        // 120dp maximum width.
        Text(
            text = profile.username,
            color = if (focused || selected) textColor else AppColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Trailing tile in the row that only calls onClick; it gets the focus requester only when the
 * profile list is empty.
 */
@Composable
private fun AddProfileItem(
    textColor: Color,
    mutedColor: Color,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused = rememberDpadFocused(interactionSource)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The muted ring is applied after tvClickable, so it is drawn on top of whatever shape and
        // fill tvClickable gives the circle.
        Box(
            modifier = Modifier
                .size(108.dp)
                .tvClickable(
                    onClick = onClick,
                    shape = CircleShape,
                    color = Color(0xFF2A2A2E),
                    focusRequester = focusRequester,
                    interactionSource = interactionSource
                )
                .border(2.dp, mutedColor.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The plus icon turns dpadFocusBlue while focused. That color change is this tile's
            // own focus cue, because its label keeps the muted color.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Adicionar perfil",
                modifier = Modifier.size(44.dp),
                tint = if (focused) dpadFocusBlue else textColor
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Adicionar perfil",
            color = mutedColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
