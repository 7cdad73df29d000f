/*
 * Stand-in for the dev.gitlive Firestore SDK's internal field-and-value pair of an update
 * (dev.gitlive.firebase.firestore.internal), built by FieldsAndValuesUpdateDSL.toEncoded.
 */
package dev.gitlive.firebase.firestore.internal

class FieldAndValue(val field: String, val value: Any?)
