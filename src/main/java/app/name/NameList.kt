package app.name

/** Names the bots of a local game are drawn from. */
class NameList {
    fun names() = listOf("Alice", "Bruno", "Chloe", "David", "Emma", "Felix", "Hugo", "Lina", "Marc", "Nora")

    companion object {
        private val instance = NameList()

        fun instance() = instance
    }
}
