/*
 * Gson type token that keeps the generic type ArrayList<LeaderboardData> for deserialization.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.LeaderboardData
import com.google.gson.reflect.TypeToken

class LeaderboardTypeToken : TypeToken<ArrayList<LeaderboardData>>()
