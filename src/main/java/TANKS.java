/*
 * Runs a top-down tank battle in Processing in which eight colour-coded teams of tanks fight on a
 * square world. AI tanks drift and fire at their nearest enemy, and one tank is steered with the
 * keyboard and aimed and fired with the mouse. Each frame, draw() may spawn a tank, moves every
 * bullet and tests it against every tank, then updates each tank, which moves, draws itself and
 * adds new bullets to the shared list. The tanks list, the per-team lists, the bullet list, the
 * key array and the player reference are shared by the outer class and the inner Tank and Bullet
 * classes.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class TANKS extends PApplet {

    /**
     * A bullet stays here from firing until draw() removes it for leaving the world or hitting a
     * tank.
     */
    ArrayList<Bullet> bullets = new ArrayList<Bullet>();
    /**
     * Pressed state indexed by character code; arrow keys are mirrored onto w/a/s/d, so movement
     * reads only those four entries.
     */
    boolean[] keys = new boolean[256];
    /**
     * One colour per team index 0 to 7; a tank copies its entry when it is built.
     */
    int tmColors[] = { color(20, 200, 20), color(20, 20, 200), color(200, 20, 20), color(100), color(200, 200, 20),
            color(20, 200, 200), color(200, 20, 200), color(200) };
    /**
     * Every live tank. teams[k] holds the same objects grouped by team, so a dead tank must be
     * removed from both.
     */
    ArrayList<Tank> tanks = new ArrayList<Tank>();
    @SuppressWarnings("unchecked")
    ArrayList<Tank>[] teams = new ArrayList[8];
    /**
     * Kill totals credited to the shooter's team.
     */
    int tKills[] = new int[8];
    /**
     * The world spans 0 to worldSize on each axis. Tanks are clamped to it and bullets outside it
     * are removed.
     */
    int worldSize = 3000;
    /**
     * scoreT is whole seconds since start; scoreK counts kills made by bullets owned by the
     * current player tank.
     */
    int scoreT, scoreK;
    /**
     * The tank that takes input and that the camera centres on.
     */
    Tank player;

    public void settings() {
        fullScreen();
    }

    public void setup() {
        // Team lists must exist before any tank is added to them.
        for (int i = 0; i < 8; i++) {
            teams[i] = new ArrayList<Tank>();
        }
        // Teams are assigned round robin with i % 8, so 25 tanks give team 0 four tanks and teams
        // 1 to 7 three each.
        for (int i = 0; i < 25; i++) {
            Tank t = new Tank(random(worldSize), random(worldSize), i % 8);
            tanks.add(t);
            teams[i % 8].add(t);
        }
        // random(n) returns a float in [0, n), so the cast gives a valid index 0 to 24.
        int r = (int) random(tanks.size());
        tanks.get(r).pc = true;
        player = tanks.get(r);
        strokeWeight(5);
        textAlign(CENTER, CENTER);
        textSize(100);
    }

    public void draw() {
        // When the player dies, control passes to the first surviving teammate. If the team is
        // empty, player keeps the removed tank and the camera holds its last position.
        if (player.hp <= 0 && teams[player.team].size() > 0) {
            player = teams[player.team].get(0);
        }
        // True only during the first 11 ms of each second. For example, a frame at 5007 ms spawns
        // a tank and one at 5020 ms does not, so a given second may spawn none or one.
        if ((millis() % 1000) <= 10) {
            Tank t = new Tank(random(worldSize), random(worldSize), (int) random(8));
            tanks.add(t);
            teams[t.team].add(t);
        }
        background(100, 150, 50);
        pushMatrix();
        if (tanks.size() > 0) {
            // A world point p is drawn at p + (width/2 - player.pos.x), which puts the player at
            // the screen centre.
            translate(width / 2 - player.pos.x, height / 2 - player.pos.y);
        }
        // Draws a 30 by 30 grid of 100 px cells for a worldSize of 3000.
        for (int i = 0; i < worldSize / 100; i++) {
            for (int j = 0; j < worldSize / 100; j++) {
                fill(0, 0);
                stroke(200, 150, 60);
                rect(i * 100, j * 100, 100, 100);
            }
        }
        stroke(0);
        for (int i = 0; i < bullets.size(); i++) {
            if (i >= 0) { // i can drop below zero when one bullet hits several tanks
                Bullet b = bullets.get(i);
                b.update();
                // After a removal, i is decremented so the bullet shifted into slot i is not
                // skipped.
                if (b.pos.x > worldSize || b.pos.x < 0 || b.pos.y > worldSize || b.pos.y < 0) {
                    bullets.remove(b);
                    i--;
                } else {
                    for (int j = 0; j < tanks.size(); j++) {
                        Tank t = tanks.get(j);
                        // A hit is a centre within 25 px (the tank's drawn radius) of a tank that
                        // is neither the shooter nor on the shooter's team.
                        if (dist(b.pos.x, b.pos.y, t.pos.x, t.pos.y) < 25 && b.owner != t
                                && t.team != b.owner.team) {
                            t.hp -= b.dmg;
                            if (t.hp <= 0) {
                                // The dead tank leaves both lists, and j-- makes the tank shifted
                                // into slot j still get checked.
                                teams[t.team].remove(t);
                                tanks.remove(t);
                                j--;
                                b.owner.kills++;
                                tKills[b.owner.team]++;
                                if (b.owner == player) {
                                    scoreK++;
                                }
                            }
                            // Removal does not end the j loop, so the same bullet can still damage
                            // other tanks in range this frame.
                            bullets.remove(b);
                            i--;
                        }
                    }
                }
            }
        }
        // Tanks update after the bullet pass and still inside the camera transform, so they draw
        // in world coordinates. Bullets they fire now first move next frame.
        for (int i = 0; i < tanks.size(); i++) {
            Tank t = tanks.get(i);
            t.update();
        }
        popMatrix();

        fill(0);
        textSize(50);
        textAlign(LEFT, TOP);
        // The HUD is drawn after popMatrix, so it uses fixed screen coordinates.
        scoreT = millis() / 1000;
        text("Time: " + scoreT, 50, 50);
        // Per team: the living count on the left and the kill total on the right, in the team's
        // colour, in rows 50 px apart starting at y = 150.
        for (int i = 0; i < 8; i++) {
            fill(tmColors[i]);
            textAlign(LEFT, TOP);
            text(teams[i].size(), 50, i * 50 + 150);
            textAlign(RIGHT, TOP);
            text(tKills[i], width - 50, i * 50 + 150);
        }
        fill(0);
        textAlign(RIGHT, TOP);
        text("Kills: " + scoreK, width - 50, 50);
    }

    public void keyPressed() {
        // Processing reports arrow keys with key set to CODED, which is above 255, so they skip
        // the array write and are handled through keyCode below.
        if (key < 256) {
            keys[key] = true;
        }
        if (keyCode == UP) {
            keys['w'] = true;
        } else if (keyCode == LEFT) {
            keys['a'] = true;
        } else if (keyCode == DOWN) {
            keys['s'] = true;
        } else if (keyCode == RIGHT) {
            keys['d'] = true;
        }
    }

    public void keyReleased() {
        if (key < 256) {
            keys[key] = false;
        }
        // Mirrors keyPressed so that releasing an arrow clears the matching w/a/s/d entry.
        if (keyCode == UP) {
            keys['w'] = false;
        } else if (keyCode == LEFT) {
            keys['a'] = false;
        } else if (keyCode == DOWN) {
            keys['s'] = false;
        } else if (keyCode == RIGHT) {
            keys['d'] = false;
        }
    }

    /**
     * A round that travels in a straight line at a constant 10 px per frame.
     */
    class Bullet {

        PVector pos, dir;
        float spd = 10;
        Tank owner;
        float dmg;

        /**
         * The vectors are stored without copying, so callers pass new PVectors. setMag rescales
         * the direction to spd; for example, (30, 40) becomes (6, 8).
         */
        Bullet(PVector position, PVector direction, Tank shooter, float damage) {
            pos = position;
            dir = direction;
            dir.setMag(spd);
            owner = shooter;
            dmg = damage;
        }

        public void update() {
            moveBullet();
            drawBullet();
        }

        public void moveBullet() {
            pos.add(dir);
        }

        public void drawBullet() {
            fill(0);
            // The drawn diameter scales with damage: 7 px at damage 1, 3.5 px at 0.5.
            ellipse(pos.x, pos.y, 7 * dmg, 7 * dmg);
        }

    }

    class Tank {

        PVector pos, aim;
        /**
         * Five points of damage, such as five damage-1 hits, destroy a tank.
         */
        float hp = 5;
        int color;
        int team;
        boolean pc = false;
        float spd = 5;
        int cooldown = 0;
        /**
         * Tank count at construction; it is used only to vary the noise speed in moveTank.
         */
        int ID;
        /**
         * Squared distance to the nearest enemy from the last moveTank, which shoot() reads.
         */
        float lowest;
        /**
         * Weapon kind; (int) random(3) gives 0, 1 or 2.
         */
        int type;
        int kills = 0;

        Tank(float x, float y, int teamIndex) {
            pos = new PVector(x, y);
            team = teamIndex;
            ID = tanks.size();
            type = (int) random(3);
            color = tmColors[teamIndex];
        }

        public void update() {
            // pc is recomputed every frame, so a control hand-over made in draw() takes effect at
            // once.
            if (player == this) {
                pc = true;
            } else {
                pc = false;
            }
            // cooldown starts at 0, so a new tank may fire on its first update. moveTank runs
            // before shoot because it sets aim and lowest.
            cooldown--;
            moveTank();
            drawTank();
            if (cooldown <= 0) {
                shoot();
            }
        }

        public void moveTank() {
            if (!pc) {
                // Noise in [0, 1] is mapped to [-1, 1] and scaled by spd, a step of at most 5 px
                // per axis. x samples at /100000 and y at /10000, so y wanders ten times faster,
                // and ID + 1 gives each tank its own rate.
                pos.x += (noise(team + millis() * (ID + 1f) / 100000) * 2 - 1)
                        * spd;
                pos.y += (noise(team + millis() * (ID + 1f) / 10000) * 2 - 1)
                        * spd;
                // The nearest-enemy search compares squared distances. With no enemy, lowest stays
                // 999999, so shoot() holds fire even though lID defaults to 0.
                lowest = 999999;
                int lID = 0;
                for (int i = 0; i < tanks.size(); i++) {
                    Tank t = tanks.get(i);
                    if (t != this && t.team != team) {
                        float d = (t.pos.x - pos.x) * (t.pos.x - pos.x) + (t.pos.y - pos.y) * (t.pos.y - pos.y);
                        if (d < lowest) {
                            lowest = d;
                            lID = i;
                        }
                    }
                }
                Tank t = tanks.get(lID);
                aim = new PVector(t.pos.x - pos.x, t.pos.y - pos.y);
            } else {
                // Pressed keys add up, and setMag keeps diagonal speed equal to straight speed;
                // for example, (5, -5) becomes about (3.54, -3.54). With no key pressed, vel stays
                // zero.
                PVector vel = new PVector(0, 0);
                if (keys['w']) {
                    vel.y -= spd;
                }
                if (keys['a']) {
                    vel.x -= spd;
                }
                if (keys['s']) {
                    vel.y += spd;
                }
                if (keys['d']) {
                    vel.x += spd;
                }
                vel.setMag(spd);
                pos.add(vel);
                // Undoes the camera offset, so for the player aim is the cursor's world position,
                // not an offset.
                aim = new PVector(mouseX - (width / 2 - pos.x),
                        mouseY - (height / 2 - pos.y));
            }
            // Clamped after moving, so tanks never leave the world.
            pos.x = constrain(pos.x, 0, worldSize);
            pos.y = constrain(pos.y, 0, worldSize);
        }

        public void shoot() {
            // Fires only while the mouse is held. The direction simplifies to (mouseX - width/2,
            // mouseY - height/2), the vector from the centred tank to the cursor.
            if (pc) {
                if (mousePressed) {
                    if (type == 0) {
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y),
                                        new PVector(mouseX - (width / 2 - pos.x) - pos.x, mouseY - (height / 2 - pos.y)
                                                - pos.y),
                                        this, 1));
                        cooldown = 10;
                    } else if (type == 1) {
                        // Spread shot: one aimed round plus three whose start is jittered by up to
                        // 20 px and whose direction by up to 50 px, followed by a 30-frame
                        // cooldown.
                        int spray = 50;
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y),
                                        new PVector(mouseX - (width / 2 - pos.x) - pos.x, mouseY - (height / 2 - pos.y)
                                                - pos.y),
                                        this, 1));
                        bullets.add(
                                new Bullet(new PVector(pos.x + random(-20, 20), pos.y + random(-20, 20)),
                                        new PVector(
                                                mouseX + random(-spray, spray) - (width / 2 - pos.x) - pos.x,
                                                mouseY + random(-spray, spray) - (height / 2 - pos.y) - pos.y),
                                        this, 1));
                        bullets.add(
                                new Bullet(new PVector(pos.x + random(-20, 20), pos.y + random(-20, 20)),
                                        new PVector(
                                                mouseX + random(-spray, spray) - (width / 2 - pos.x) - pos.x,
                                                mouseY + random(-spray, spray) - (height / 2 - pos.y) - pos.y),
                                        this, 1));
                        bullets.add(
                                new Bullet(new PVector(pos.x + random(-20, 20), pos.y + random(-20, 20)),
                                        new PVector(
                                                mouseX + random(-spray, spray) - (width / 2 - pos.x) - pos.x,
                                                mouseY + random(-spray, spray) - (height / 2 - pos.y) - pos.y),
                                        this, 1));
                        cooldown = 30;
                    } else if (type == 2) {
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y),
                                        new PVector(mouseX - (width / 2 - pos.x) - pos.x, mouseY - (height / 2 - pos.y)
                                                - pos.y),
                                        this, 0.5f));
                        cooldown = 5;
                    } else if (type == 3) {
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y),
                                        new PVector(mouseX - (width / 2 - pos.x) - pos.x, mouseY - (height / 2 - pos.y)
                                                - pos.y),
                                        this, 5));
                        cooldown = 30;
                    }
                }
            } else {
                // AI tanks fire only when the squared distance is under 500000, that is, within
                // about 707 px.
                if (lowest < 500000) {
                    if (type == 0) {
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y), new PVector(aim.x, aim.y), this, 1));
                        cooldown = 10;
                    } else if (type == 1) {
                        int spray = 50;
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y), new PVector(aim.x, aim.y), this, 1));
                        bullets.add(
                                new Bullet(new PVector(pos.x + random(-20, 20), pos.y + random(20)),
                                        new PVector(aim.x + random(-spray, spray), aim.y + random(-spray, spray)),
                                        this, 1));
                        bullets.add(
                                new Bullet(new PVector(pos.x + random(-20, 20), pos.y + random(20)),
                                        new PVector(aim.x + random(-spray, spray), aim.y + random(-spray, spray)),
                                        this, 1));
                        bullets.add(
                                new Bullet(new PVector(pos.x + random(-20, 20), pos.y + random(20)),
                                        new PVector(aim.x + random(-spray, spray), aim.y + random(-spray, spray)),
                                        this, 1));
                        cooldown = 30;
                    } else if (type == 2) {
                        bullets.add(
                                new Bullet(new PVector(pos.x, pos.y), new PVector(aim.x, aim.y), this, 0.5f));
                        cooldown = 5;
                    }
                }
            }
        }

        /**
         * Draws a 50 px body in the team colour with hp rounded up in the centre, then a barrel
         * rotated toward the aim.
         */
        public void drawTank() {
            fill(color);
            pushMatrix();
            translate(pos.x, pos.y);
            ellipse(0, 0, 50, 50);
            fill(0);
            textAlign(CENTER, CENTER);
            textSize(20);
            text(ceil(hp), 0, -1);
            fill(125);
            if (pc) {
                // The two angle formulas differ because aim holds a world point for the player but
                // a relative offset for AI tanks.
                rotate(-atan2(pos.x - aim.x, pos.y - aim.y) - PI / 2);
            } else {
                rotate(-atan2(aim.x, aim.y) + PI / 2);
            }
            rect(20, -5, 20, 10);
            popMatrix();
        }

    }

    static public void main(String[] passedArgs) {
        // Runs the sketch in present mode with a black surround and no stop button, appending any
        // extra arguments.
        String[] appletArgs = new String[] { "--present", "--window-color=#000000", "--hide-stop", "TANKS" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
