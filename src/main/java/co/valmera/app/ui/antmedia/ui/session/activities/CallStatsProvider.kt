/*
 * Hands out a CallStats from CallStats.newInstance() on each call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import stats.CallStats

internal class CallStatsProvider {
    operator fun invoke(): CallStats = CallStats.newInstance()
}
