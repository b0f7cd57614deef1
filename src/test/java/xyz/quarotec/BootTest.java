/*
 * Robolectric tests that a reboot schedules the alarm again from the state JavaScript kept in
 * AsyncStorage under deca-storage. When that state is missing or not JSON, nothing is scheduled.
 */
package xyz.quarotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
  @Before
  public void launch() throws Exception {
    Launch.start();
    // Empties the AsyncStorage database so that state stored by one test does not carry into the
    // next.
    ReactDatabaseSupplier.getInstance(Launch.app()).clearAndCloseDatabase();
  }

  @Test
  public void storedStateIsScheduledAgain() throws Exception {
    Launch.call("AsyncStorage.setItem deca-storage {\"state\":{\"slug\":\"night\",\"screen\":\"LOCK\",\"intervalType\":\"HOURLY\"}}");

    String alarms = Launch.call("boot");

    // One header line plus one alarm line, whose interval prints as PT1H for HOURLY.
    assertEquals(alarms, 2, alarms.split("\n").length);
    assertTrue(alarms, alarms.endsWith("every PT1H"));
  }

  @Test
  public void missingOrUnreadableStateSchedulesNothing() throws Exception {
    assertEquals("alarms scheduled: 0", Launch.call("boot"));

    Launch.call("AsyncStorage.setItem deca-storage not json");
    assertEquals("alarms scheduled: 0", Launch.call("boot"));
  }
}
