/*
 * Robolectric tests for RoomPresenceService against a local LiveRoomsServer that queues each
 * heartbeat it accepts. Each test starts from an open lobby and starts the service with room and
 * token extras, as enterRoom does. It then waits for beats with nextBeat or polls whether the
 * service stopped itself. Together the tests fix the expected rules: an accepted beat keeps the
 * service running and a closed room or unknown token ends it. An unreachable server does not end
 * it, invalid input ends it before any beat, and a second start switches rooms.
 */
package com.aldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.LiveRoomsServer;

@RunWith(RobolectricTestRunner.class)
public class RoomPresenceServiceTest {
  private final List<ServiceController<RoomPresenceService>> started = new ArrayList<>();
  /**
   * Built fresh for each test, so rooms and issued tokens never carry over between tests.
   */
  private LiveRoomsServer server;

  @Before public void openLobby() throws Exception {
    server = new LiveRoomsServer();
    server.openRoom("lobby");
  }

  @After public void tearDown() {
    started.forEach(ServiceController::destroy);
    // Stops the HTTPS listener so the next test's server can bind the same address.
    server.close();
  }

  /** Starts the service as MainActivity's Aldelor.enterRoom does; a null extra is left out. */
  private ServiceController<RoomPresenceService> enter(String room, String token) {
    ServiceController<RoomPresenceService> controller = Robolectric.buildService(RoomPresenceService.class, intent(room, token)).create().startCommand(0, 1);
    started.add(controller);
    return controller;
  }

  private static Intent intent(String room, String token) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomPresenceService.class);
    if (room != null) intent.putExtra("room", room);
    if (token != null) intent.putExtra("token", token);
    return intent;
  }

  /** Runs the main looper, where the service posts its stop, until it stops or time runs out. */
  private static boolean stopsWithin(ServiceController<RoomPresenceService> controller, long millis) throws InterruptedException {
    // Checks about every 20 ms. It returns false once millis have passed without a self-stop.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (shadowOf(controller.get()).isStoppedBySelf()) return true;
    }
    return false;
  }

  @Test public void beatCarriesTokenAndRoomAndGoesOn() throws Exception {
    String token = server.issueToken();
    ServiceController<RoomPresenceService> presence = enter("lobby", token);
    LiveRoomsServer.Beat beat = server.nextBeat(10_000);
    assertEquals("lobby", beat.room);
    assertEquals(token, beat.token);
    // The service must still be running 500 ms after an accepted beat, so a 204 answer must not
    // end it.
    assertFalse(stopsWithin(presence, 500));
  }

  @Test public void terminalAnswersEndIt() throws Exception {
    server.openRoom("stage");
    // closeRoom moves only an open room, so stage is opened first. The server then answers 410 for
    // stage.
    server.closeRoom("stage");
    assertTrue("closed room", stopsWithin(enter("stage", server.issueToken()), 10_000));
    // A token that was never issued gets 401, even for the open lobby.
    assertTrue("unknown token", stopsWithin(enter("lobby", "never-issued"), 10_000));
  }

  @Test public void unreachableServerDoesNotEndIt() throws Exception {
    server.close();
    // With the server closed, no answer comes back at all, and the service must keep running for a
    // full second.
    assertFalse(stopsWithin(enter("lobby", server.issueToken()), 1_000));
  }

  @Test public void badInputEndsItAtOnceWithNoBeat() throws Exception {
    String token = server.issueToken();
    // Checked with no looper run after startCommand, so these stops must happen during the start
    // itself.
    assertTrue("empty token", shadowOf(enter("lobby", "").get()).isStoppedBySelf());
    assertTrue("long room", shadowOf(enter("r".repeat(61), token).get()).isStoppedBySelf());
    assertTrue("missing room", shadowOf(enter(null, token).get()).isStoppedBySelf());
    // None of the three rejected starts may produce a beat within 500 ms.
    assertNull(server.nextBeat(500));
  }

  @Test public void secondStartBeatsForTheNewRoomOnly() throws Exception {
    server.openRoom("stage");
    String token = server.issueToken();
    ServiceController<RoomPresenceService> presence = enter("lobby", token);
    assertEquals("lobby", server.nextBeat(10_000).room);
    // Same controller with start id 2. After one stage beat, the null within 500 ms means no
    // further lobby beat arrives. It also needs the beat interval to be longer than 500 ms.
    presence.withIntent(intent("stage", token)).startCommand(0, 2);
    assertEquals("stage", server.nextBeat(10_000).room);
    assertNull(server.nextBeat(500));
  }
}
