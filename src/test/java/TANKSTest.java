/*
 * JUnit tests that run the TANKS Processing sketch with no window. start() builds it on an
 * offscreen Java2D canvas that records every text and rect call in drawn as "what@x,y#fillhex", in
 * screen pixels. Each test then places tanks, sets keys, mouse or bullets and calls draw() once
 * per frame. It checks positions, bullets, hit points, kill tallies and the recorded drawing. The
 * helpers share the drawn list, and spread() must run before a test places tanks, so the tanks it
 * sets up meet no others.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PVector;

class TANKSTest {

    /**
     * The view test expects the player at screen centre (W/2, H/2), so these sizes fix where every
     * other tank and the score columns should appear.
     */
    static final int W = 800, H = 600;
    /**
     * One entry per text or rect call since the last clear; fired() and the view test clear it
     * before the frame they check.
     */
    List<String> drawn = new ArrayList<String>();

    // The sketch as Processing runs it, on an offscreen canvas that logs each text and rect at its screen place.
    TANKS start() {
        TANKS s = new TANKS();
        PGraphicsJava2D g = new PGraphicsJava2D() {
            public void text(String str, float x, float y) {
                log(str, x, y);
                super.text(str, x, y);
            }

            public void rect(float x, float y, float w, float h) {
                // A rect is logged by its centre: rect(10, 20, 4, 6) logs 12,23, so tests match it
                // without knowing its corner.
                log("rect", x + w / 2, y + h / 2);
                super.rect(x, y, w, h);
            }

            void log(String what, float x, float y) {
                // screenX/screenY apply the current transform, so entries hold screen pixels, not
                // world coordinates; the fill is in hex with alpha, so opaque black reads
                // ff000000.
                drawn.add(what + "@" + Math.round(screenX(x, y)) + "," + Math.round(screenY(x, y)) + "#"
                        + Integer.toHexString(fillColor));
            }
        };
        g.setParent(s);
        // Not primary, so it renders into an image of its own; assigning s.g sends every drawing
        // call of the sketch to this logging canvas.
        g.setPrimary(false);
        g.setSize(W, H);
        s.g = g;
        s.width = W;
        s.height = H;
        // The frame is opened before setup() so that setup and later draw() calls draw into it.
        g.beginDraw();
        s.setup();
        return s;
    }

    // Puts every tank along the bottom, apart, and waits out the first second's reinforcement window (millis() <= 10),
    // so that the tanks a test places meet no other.
    void spread(TANKS s) {
        while (s.millis() <= 10) {
            Thread.onSpinWait();
        }
        for (int i = 0; i < s.tanks.size(); i++) {
            // Tanks go 115 apart at y 2900: x runs 60, 175, 290, and the 25th tank sits at 60 + 24
            // * 115 = 2820.
            s.tanks.get(i).pos.set(60 + i * 115, 2900);
        }
    }

    /**
     * Returns the first tank in list order whose team differs from t's and which is not the
     * player, or null when there is none.
     */
    TANKS.Tank other(TANKS s, TANKS.Tank t) {
        for (TANKS.Tank o : s.tanks) {
            if (o.team != t.team && o != s.player) {
                return o;
            }
        }
        return null;
    }

    void shoot(TANKS s, TANKS.Tank from, TANKS.Tank at, float dmg) {
        // The bullet starts 30 to the left of the target and moves along +x; the tests expect one
        // draw() to land it. The owner decides kill credit and which team it spares.
        s.bullets.add(s.new Bullet(new PVector(at.pos.x - 30, at.pos.y), new PVector(1, 0), from, dmg));
    }

    /**
     * Zeroing cooldown lets t fire in this frame; clearing bullets and the log first means the
     * result holds only this frame's shots by t.
     */
    List<TANKS.Bullet> fired(TANKS s, TANKS.Tank t, int type) {
        t.type = type;
        t.cooldown = 0;
        s.bullets.clear();
        drawn.clear();
        s.draw();
        return own(s, t);
    }

    List<TANKS.Bullet> own(TANKS s, TANKS.Tank t) {
        List<TANKS.Bullet> own = new ArrayList<TANKS.Bullet>();
        for (TANKS.Bullet b : s.bullets) {
            if (b.owner == t) {
                own.add(b);
            }
        }
        return own;
    }

    // Each type in turn: one bullet, four spread, one of half damage, each with its cooldown, the first at (6, 8).
    void firesByType(TANKS s, TANKS.Tank t, float within) {
        // Indexed by type: type 1 gives four bullets and cooldown 30, type 2 gives one bullet of
        // 0.5 damage and cooldown 5.
        int[] count = { 1, 4, 1 }, cooldown = { 10, 30, 5 };
        float[] dmg = { 1, 1, 0.5f };
        for (int type = 0; type < 3; type++) {
            List<TANKS.Bullet> own = fired(s, t, type);
            assertEquals(count[type], own.size());
            assertEquals(cooldown[type], t.cooldown);
            assertEquals(dmg[type], own.get(0).dmg);
            // Both callers aim along an offset of (300, 400), 500 long; a direction of length 10
            // on that line is (6, 8).
            assertEquals(6, own.get(0).dir.x, within);
            assertEquals(8, own.get(0).dir.y, within);
        }
    }

    /**
     * Sets key and keyCode before calling the handler, as Processing would; arrow keys pass key =
     * CODED with the arrow in keyCode.
     */
    void key(TANKS s, char key, int keyCode, boolean down) {
        s.key = key;
        s.keyCode = keyCode;
        if (down) {
            s.keyPressed();
        } else {
            s.keyReleased();
        }
    }

    @Test
    void startFillsTheFieldWithEightTeamsAndOnePlayer() throws Exception {
        TANKS s = start();
        // settings() is called outside Processing's startup here, so PApplet's private
        // insideSettings flag is set first.
        Field insideSettings = PApplet.class.getDeclaredField("insideSettings");
        insideSettings.setAccessible(true);
        insideSettings.set(s, true);
        s.settings();
        assertTrue(s.sketchFullScreen());
        // Team 0 has four tanks and teams 1 to 7 three each: 4 + 7 * 3 = 25.
        assertEquals(25, s.tanks.size());
        int players = 0;
        for (int i = 0; i < 8; i++) {
            assertEquals(i == 0 ? 4 : 3, s.teams[i].size());
            for (TANKS.Tank t : s.teams[i]) {
                assertEquals(i, t.team);
                assertTrue(s.tanks.contains(t));
                players += t.pc ? 1 : 0;
            }
        }
        assertEquals(1, players);
        assertTrue(s.player.pc);
    }

    @Test
    void keysDriveThePlayer() {
        TANKS s = start();
        spread(s);
        s.player.pos.set(1500, 1500);
        key(s, 'd', KeyEvent.VK_D, true);
        s.draw();
        // One frame with d held moves the player 5 along +x; the next frame with UP held moves it
        // 5 along -y.
        assertEquals(new PVector(1505, 1500), s.player.pos);
        key(s, 'd', KeyEvent.VK_D, false);
        key(s, (char) PApplet.CODED, PApplet.UP, true);
        s.draw();
        assertEquals(new PVector(1505, 1495), s.player.pos);
        key(s, (char) PApplet.CODED, PApplet.UP, false);
        s.draw();
        assertEquals(new PVector(1505, 1495), s.player.pos);
    }

    @Test
    void thePlayerStaysInsideTheField() {
        TANKS s = start();
        s.player.pos.set(2998, 2);
        key(s, 'd', KeyEvent.VK_D, true);
        key(s, 'w', KeyEvent.VK_W, true);
        s.draw();
        // One frame from (2998, 2) with d and w held would reach (3003, -3); the position is held
        // at (3000, 0) instead.
        assertEquals(new PVector(3000, 0), s.player.pos);
    }

    @Test
    void theMouseAimsAndFiresByType() {
        TANKS s = start();
        spread(s);
        TANKS.Tank p = s.player;
        p.pos.set(1500, 1500);
        // The view centres the player, so this mouse position aims 300 right and 400 down.
        s.mouseX = W / 2 + 300;
        s.mouseY = H / 2 + 400;
        assertTrue(fired(s, p, 0).isEmpty());
        s.mousePressed = true;
        firesByType(s, p, 0.001f);
        // A grey rect centred 30 px along the aim: (0.6 * 30, 0.8 * 30) = (18, 24) from the
        // centre.
        assertTrue(drawn.contains("rect@" + (W / 2 + 18) + "," + (H / 2 + 24) + "#ff7d7d7d"));
    }

    @Test
    void computerTanksFireAtTheNearestEnemyWhenNear() {
        TANKS s = start();
        spread(s);
        TANKS.Tank c = other(s, s.player);
        TANKS.Tank e = other(s, c);
        c.pos.set(1500, 1500);
        // The enemy is at offset (300, 400), 500 away, so it draws fire; at 189 it moves 800 away
        // along x and draws none.
        e.pos.set(1800, 1900);
        firesByType(s, c, 0.2f);
        e.pos.set(2300, 1500);
        assertTrue(fired(s, c, 0).isEmpty());
    }

    @Test
    void computerTanksOfOneTeamWanderApart() throws InterruptedException {
        TANKS s = start();
        TANKS.Tank first = s.tanks.get(0);
        first.pc = false;
        first.pos.set(1500, 1500);
        first.moveTank();
        PVector firstStep = first.pos.copy();
        // Waits until over 2 s have passed, so the second step from the same spot must take
        // another heading.
        while (s.millis() <= 2000) {
            Thread.sleep(5);
        }
        first.pos.set(1500, 1500);
        first.moveTank();
        assertNotEquals(firstStep, first.pos, "the tank with ID 0 keeps one heading");
        List<PVector> spots = new ArrayList<PVector>();
        // Every computer tank of team 0 steps once from one spot; at least one must land somewhere
        // different from the first.
        for (TANKS.Tank t : s.teams[0]) {
            if (!t.pc) {
                t.pos.set(1500, 1500);
                t.moveTank();
                spots.add(t.pos);
            }
        }
        assertTrue(spots.stream().anyMatch(spot -> !spot.equals(spots.get(0))));
    }

    @Test
    void bulletsHurtAndKillEnemies() {
        TANKS s = start();
        spread(s);
        TANKS.Tank p = s.player;
        TANKS.Tank e = other(s, p);
        e.pos.set(1500, 1500);
        // At 1.5 hp the first hit of 1 leaves 0.5, and the second hit kills.
        e.hp = 1.5f;
        shoot(s, p, e, 1);
        s.draw();
        assertEquals(0.5f, e.hp);
        assertTrue(own(s, p).isEmpty());
        shoot(s, p, e, 1);
        s.draw();
        assertFalse(s.tanks.contains(e));
        assertFalse(s.teams[e.team].contains(e));
        assertEquals(1, p.kills);
        assertEquals(1, s.tKills[p.team]);
        // scoreK counts only the player's kills; at 245 it stays 1 after a computer tank's kill.
        assertEquals(1, s.scoreK);
        TANKS.Tank c = other(s, e);
        TANKS.Tank v = other(s, c);
        v.pos.set(1500, 1500);
        v.hp = 1;
        shoot(s, c, v, 1);
        s.draw();
        assertEquals(1, c.kills);
        // If c shares the player's team, its team tally already holds the player's first kill.
        assertEquals(c.team == p.team ? 2 : 1, s.tKills[c.team]);
        assertEquals(1, s.scoreK);
    }

    @Test
    void bulletsSpareTheirOwnTeamAndGoAtTheEdge() {
        TANKS s = start();
        spread(s);
        TANKS.Tank p = s.player;
        TANKS.Tank mate = s.teams[p.team].get(s.teams[p.team].get(0) == p ? 1 : 0);
        mate.pos.set(1500, 1500);
        shoot(s, p, mate, 1);
        s.draw();
        // The teammate keeps 5 hp, and the bullet stays in flight until 259 places it 5 short of
        // the world edge.
        assertEquals(5, mate.hp);
        assertEquals(1, own(s, p).size());
        own(s, p).get(0).pos.set(s.worldSize - 5, 1500);
        s.draw();
        assertTrue(own(s, p).isEmpty());
    }

    @Test
    void thePlayerTakesOverATeamMateOnDeath() {
        TANKS s = start();
        spread(s);
        TANKS.Tank p = s.player;
        TANKS.Tank e = other(s, p);
        // 5 damage takes a full 5 hp; after two frames the dead player is gone and the first
        // remaining teammate is the player.
        shoot(s, e, p, 5);
        s.draw();
        s.draw();
        assertFalse(s.tanks.contains(p));
        assertSame(s.teams[p.team].get(0), s.player);
        assertTrue(s.player.pc);
        TANKS.Tank last = s.player;
        for (TANKS.Tank t : s.teams[p.team]) {
            shoot(s, e, t, 5);
        }
        s.draw();
        s.draw();
        assertTrue(s.teams[p.team].isEmpty());
        // Once the whole team is dead, the player reference stays on the last tank taken over.
        assertSame(last, s.player);
    }

    @Test
    void aTankJoinsInTheOnceASecondWindow() {
        TANKS s = start();
        spread(s);
        // Waits for the second half of a second, outside the join window, so draw() adds nobody.
        while (s.millis() % 1000 < 500) {
            Thread.onSpinWait();
        }
        s.draw();
        assertEquals(25, s.tanks.size());
        // Waits for the first 5 ms of a second; one draw() then appends a 26th tank at index 25,
        // also listed in its team.
        while (s.millis() % 1000 > 5) {
            Thread.onSpinWait();
        }
        s.draw();
        assertEquals(26, s.tanks.size());
        TANKS.Tank t = s.tanks.get(25);
        assertTrue(s.teams[t.team].contains(t));
    }

    @Test
    void theViewFollowsThePlayerAndShowsTheScore() {
        TANKS s = start();
        drawn.clear();
        s.draw();
        // Elapsed time is drawn in black at (50, 50) and must be within 1 of the seconds run;
        // kills are drawn at (W - 50, 50).
        assertTrue(drawn.contains("Time: " + s.scoreT + "@50,50#ff000000"));
        assertEquals(s.millis() / 1000.0, s.scoreT, 1);
        assertTrue(drawn.contains("Kills: 0@" + (W - 50) + ",50#ff000000"));
        for (int i = 0; i < 8; i++) {
            String color = "#" + Integer.toHexString(s.tmColors[i]);
            // Each team's size on the left and its kills on the right are drawn 50 px apart from y
            // 150, in that team's colour.
            assertTrue(drawn.contains(s.teams[i].size() + "@50," + (i * 50 + 150) + color));
            assertTrue(drawn.contains("0@" + (W - 50) + "," + (i * 50 + 150) + color));
        }
        for (TANKS.Tank t : s.tanks) {
            // Each tank's label "5" is drawn 1 px above the tank, offset from screen centre by its
            // distance to the player.
            assertTrue(drawn.contains("5@" + Math.round(W / 2 - s.player.pos.x + t.pos.x) + ","
                    + Math.round(H / 2 - s.player.pos.y + t.pos.y - 1) + "#ff000000"));
        }
    }
}
