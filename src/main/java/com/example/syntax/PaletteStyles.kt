/*
 * The SpanStyles the highlighter paints with, made once from a SyntaxPalette's token colours.
 */
package com.example.syntax

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.SyntaxPalette

/**
 * Turns one SyntaxPalette into fixed SpanStyle fields at construction. The palette itself is not
 * kept, so a changed palette needs a new instance. Most fields carry only a colour. The rest are
 * variants that share a colour and differ in style: comment is italic while commentNormal is not,
 * tag comes plain, medium and bold, constant comes plain and bold, and heading takes the keyword
 * colour in bold.
 */
internal class PaletteStyles(palette: SyntaxPalette) {
    val keyword = SpanStyle(color = palette.keyword)
    val type = SpanStyle(color = palette.type)
    val string = SpanStyle(color = palette.string)
    val number = SpanStyle(color = palette.number)
    val comment = SpanStyle(color = palette.comment, fontStyle = FontStyle.Italic)
    val commentNormal = SpanStyle(color = palette.comment)
    val function = SpanStyle(color = palette.function)
    val operator = SpanStyle(color = palette.operator)
    val tag = SpanStyle(color = palette.tag)
    val tagMedium = SpanStyle(color = palette.tag, fontWeight = FontWeight.Medium)
    val tagBold = SpanStyle(color = palette.tag, fontWeight = FontWeight.Bold)
    val attribute = SpanStyle(color = palette.attribute)
    val annotation = SpanStyle(color = palette.annotation)
    val constant = SpanStyle(color = palette.constant)
    val constantBold = SpanStyle(color = palette.constant, fontWeight = FontWeight.Bold)
    val heading = SpanStyle(color = palette.keyword, fontWeight = FontWeight.Bold)
}
