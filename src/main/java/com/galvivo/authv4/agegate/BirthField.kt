/*
 * Names the three parts of a birth date entered separately.
 */
package com.galvivo.authv4.agegate

enum class BirthField { YEAR, MONTH, DAY }
