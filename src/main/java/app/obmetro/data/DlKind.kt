/*
 * Six download kinds: five PDF variants plus one voice pack.
 */
package app.obmetro.data

enum class DlKind { PDF_UNIT, PDF_SUBJECT, PDF_GRADE, PDF_TEST, PDF_BOOKLET, VOICE_PACK }
