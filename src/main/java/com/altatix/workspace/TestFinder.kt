package com.altatix.workspace

/** Finds the lines of test files that name a symbol. */
class TestFinder(private val index: WorkspaceIndex) {

    /** The lines of test files that name [symbol] as a whole word. */
    fun find(symbol: String): List<WorkspaceIndex.Hit> =
        index.find(WorkspaceIndex.word(symbol)) { TEST.containsMatchIn(it) }

    companion object {
        /** A test folder, or a file named like FooTest, foo_test, test_foo or foo.spec. */
        private val TEST = Regex("(^|/)(tests?|__tests__)/|(Tests?|_test|\\.test|\\.spec)\\.\\w+$|(^|/)test_[^/]*$")
    }
}
