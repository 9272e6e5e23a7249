/*
 * Enumerates the comment styles a language can be assigned, including NONE.
 */
package com.example.syntax

enum class CommentSyntax { C_STYLE, HASH, HASH_AND_C, SQL, LUA, HTML_XML, NONE }
