package events

import utils.AppConstants

/** Tells the shared media player what to do, with what the action needs. */
class PlayerEvent(val action: AppConstants.PlayerAction, val data: Any?)
