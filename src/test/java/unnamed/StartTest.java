package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLoginFormWhenNoUserIsStored() throws Exception {
        Device.start();
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        }));
    }
}
