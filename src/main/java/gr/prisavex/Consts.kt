/*
 * Constant string keys and integer request codes shared across the package.
 * PERMISSION_CODE_LOCATION (1) and PERMISSION_CODE_SMS (0) differ, so a permission result can be
 * matched to its request by code.
 */
package gr.prisavex

const val KEY_NAME = "KEY_NAME"
const val KEY_LASTNAME = "KEY_LASTNAME"
const val KEY_MSISDN = "KEY_MSISDN"
const val KEY_DOORBELL_NAME = "KEY_DOORBELL_NAME"
const val KEY_TAXIS_CODE = "KEY_TAXIS_CODE"
const val KEY_AMKA = "KEY_AMKA"
const val PERMISSION_CODE_LOCATION = 1
const val PERMISSION_CODE_SMS = 0
const val KEY_ADDRESS = "KEY_ADDRESS"
const val KEY_ADDRESS_NUMBER = "KEY_ADDRESS_NUMBER"
const val KEY_FLOOR = "KEY_FLOOR"
const val KEY_POSTAL_CODE = "KEY_POSTAL_CODE"
const val KEY_DEMONSTRATION_COUNT = "key.demonstration_count"
const val EXTRA_EDIT = "extra.edit"
const val EXTRA_SHOW_DELETION_POP_UP = "extra.deletion_pop_up"
const val KEY_CALL_CODE = "KEY_CALL_CODE"
