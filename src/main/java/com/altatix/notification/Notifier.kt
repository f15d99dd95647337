package com.altatix.notification

/** Where in the app a piece of work is shown. */
data class Link(val view: String) {
    companion object {
        /** The code map view. */
        fun map() = Link("map")
    }
}

/** A piece of work the user may want to hear about: its [kind], [title], the [root] it is for, and where it shows. */
data class Work(val kind: String, val title: String, val root: String, val link: Link)

/** Tells the user about work as it begins and ends. The library's caller hands in its own. */
interface Notifier {
    fun begin(work: Work): Handle

    /** One piece of work begun. */
    interface Handle {
        fun done(result: String)

        fun cancelled()

        fun failed(reason: String)
    }

    companion object {
        /** Tells no one. */
        val NONE: Notifier = object : Notifier, Handle {
            override fun begin(work: Work): Handle = this
            override fun done(result: String) {}
            override fun cancelled() {}
            override fun failed(reason: String) {}
        }
    }
}
