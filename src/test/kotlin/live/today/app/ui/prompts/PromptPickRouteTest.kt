package live.today.app.ui.prompts

import kotlinx.coroutines.runBlocking
import live.today.app.app
import live.today.app.eventually
import live.today.app.prompts.PromptApi
import live.today.app.prompts.PromptLaunch
import live.today.app.ui.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A prompt's "pick a task" button, as its notification opens the app: the picker over the main route. */
@RunWith(RobolectricTestRunner::class)
class PromptPickRouteTest {
    private val st = StandIn()

    @After fun stop() = st.close()

    @Test
    fun `the picker lists today's open tasks and logs the untimed time to the one picked`() {
        val write = runBlocking {
            st.repo.addTask("Old", st.today.minusDays(1))
            st.repo.complete(st.repo.addTask("Done one", st.today))
            st.repo.addTask("Write", st.today)
        }
        st.synced()
        // half an hour untimed on the stand-in's clock brings its "what were you doing?" prompt
        st.ahead = 31 * 60_000L
        val card = runBlocking { PromptApi(st.stub.url, st.space.token).list() }.single { it.card.kind == "untimed" }.card
        val pick = card.actions.single { it.needsTask }
        val screen = st.open(PromptLaunch.pickIntent(app(), card, pick))
        screen.waitFor(card.detail)
        screen.waitFor("Write")
        assertEquals(true to false, screen.has("Old") to screen.has("Done one"))

        screen.click("Write")
        screen.waitFor("min to Write")
        eventually { st.container.promptLaunch.value == null }
        st.synced()
        assertEquals(listOf(write), st.repo.store.read { st.repo.store.db.query("select task_id from time_entries").map { it["task_id"] } })
    }
}
