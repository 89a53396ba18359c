/*
 * Calls the credit helpers directly, without the app running: how installmentPlan splits cents and
 * spaces due dates, which inputs it refuses and where it caps the count, what
 * creditCustomerIsComplete accepts, and how parseFinance treats a paid account.
 */
package com.cyvilio.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CreditRulesTest {
    @Test
    fun installmentPlanSpreadsTheRemainderOverTheFirstInstallments() {
        // 1000 cents in 3 gives 333 each with 1 cent over, which goes to the first instalment;
        // each due date falls 30 days after the one before.
        val plan = installmentPlan(1000, 3, 30, "2026-01-10")
        assertEquals(listOf(334L, 333L, 333L), plan.map { it.amountCents })
        assertEquals(listOf("2026-01-10", "2026-02-09", "2026-03-11"), plan.map { it.dueDate.toString() })
    }

    @Test
    fun installmentPlanRefusesWhatCannotBeSplit() {
        assertThrows(IllegalArgumentException::class.java) { installmentPlan(0, 1, 30, "2026-01-10") }
        // Two cents cannot give each of three instalments a cent.
        assertThrows(IllegalArgumentException::class.java) { installmentPlan(2, 3, 30, "2026-01-10") }
        assertThrows(IllegalArgumentException::class.java) { installmentPlan(1000, 2, 30, "") }
        // Asking for 500 instalments gives 120.
        assertEquals(120, installmentPlan(100_000, 500, 30, "2026-01-10").size)
    }

    @Test
    fun creditCustomerNeedsANameAndAnIdOrAPhone() {
        assertTrue(creditCustomerIsComplete("c1", "Ana", ""))
        assertTrue(creditCustomerIsComplete("", "Ana", "(11) 98888-7777"))
        // A phone without its area code is not enough.
        assertFalse(creditCustomerIsComplete("", "Ana", "98888-7777"))
        assertFalse(creditCustomerIsComplete("c1", " A ", ""))
    }

    @Test
    fun aPaidEntryOwesNothingWhateverTheCaseOfItsStatus() {
        val entry = parseFinance(JSONObject().put("accounts", JSONArray().put(JSONObject().put("status", "PAID").put("amount_cents", 1000).put("due_date", "2020-01-10"))), emptyList()).single()
        // An uppercase PAID status counts as paid: nothing is left to pay and nothing is overdue,
        // however old the due date.
        assertEquals(1000L to 0L, entry.paidCents to entry.remainingCents)
        assertFalse(entry.isOverdue())
    }
}
