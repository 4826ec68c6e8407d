package app.obmetro

import org.junit.Test

class SignedInStartTest : AppTest() {
    /** Signed in with a child profile on the server: the sign-in merge leads to home, with the child's name. */
    @Test fun signedInWithChildReachesHome() {
        signedIn()
        launch()
        waitForText("Ada")
    }
}
