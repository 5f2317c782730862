package co.valmera.app.ui.antmedia.ui.session.activities

import t8.CallStats

internal class CallStatsProvider {
    operator fun invoke(): CallStats = CallStats.newInstance()
}
