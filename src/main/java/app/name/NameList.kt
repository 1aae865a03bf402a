package app.name

import app.viewmodel.AppViewModel

/** Names the bots of a local game are drawn from: the AI names of the settings. */
class NameList {
    fun names() = AppViewModel.instance.settingsViewModel.aiNames().value

    companion object {
        private val instance = NameList()

        fun instance() = instance
    }
}
