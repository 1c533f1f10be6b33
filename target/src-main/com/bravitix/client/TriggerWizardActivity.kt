package com.bravitix.client

// View ids for wizard widgets created in code.
private const val STEP1_EDIT_ID = 0x70000001
/**
 * Each id must stay distinct from the others so lookups return the intended widget.
 */
private const val STEP4_NAME_ID = 0x70000002
private const val STEP4_ONESHOT_ID = 0x70000003
private const val STEP4_TEST_INPUT_ID = 0x70000004
private const val STEP4_TEST_RESULT_ID = 0x70000005

/** Ids of the capture kinds offered by WizardPatternToken. */
private val CAPTURE_KINDS_SET: Set<String> = WizardPatternToken.CAPTURE_KINDS.map { it.first }.toSet()
