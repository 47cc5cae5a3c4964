/*
 * Names two kinds of profile fields: tags and email lists.
 */
package com.norrovan.profile.edit.data

enum class FieldType { TAGS, EMAIL_LIST }
