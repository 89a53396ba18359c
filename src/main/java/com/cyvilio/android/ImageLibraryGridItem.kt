/*
 * Renders one image option as a clickable grid card, looking it up by index in the list the card
 * was built with. The card shows the image, a bold name cut to two lines, a line with code and
 * category, and a Usar button. The card click and the button both pass the same option to
 * onSelect, so either tap selects it.
 */
package com.cyvilio.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Grid indices point into this list, so it must be the same list whose size was given as the
 * grid's item count.
 */
internal class ImageLibraryGridItem(
    private val items: List<ImageLibraryOption>,
    private val onSelect: (ImageLibraryOption) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Reads items directly, so index must lie in 0 until items.size or this throws.
        val image = items[index]
        OutlinedCard(
            onClick = { onSelect(image) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp)
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The image is fitted inside a fixed 132dp box on a white rounded background, not
                // cropped, and productName serves as its accessibility text.
                AsyncImage(
                    model = image.imageUrl,
                    contentDescription = image.productName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(132.dp)
                        .background(Color.White, RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit
                )
                Text(
                    image.productName,
                    fontWeight = FontWeight.Bold,
                    color = Ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank parts are dropped before joining. With code "" and category "Tools" the
                // line reads just "Tools", and if both are blank the line is empty.
                Text(
                    listOf(image.productCode, image.category)
                        .filter(String::isNotBlank)
                        .joinToString(" • "),
                    color = Muted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
                Button(
                    onClick = { onSelect(image) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Usar", maxLines = 1)
                }
            }
        }
    }
}
