/*
 * Holds an M3G scene graph (a World with a Background and an active Camera) and draws it, plus 2D
 * HUD overlays, onto GameScreen.graphics. The constructor stores the object in the static instance
 * field, and other code reaches it through that field. loadModel takes the first Group child out
 * of a loaded World and can adopt that World's camera, which also sets the view slopes.
 * drawEntities projects an Actor and an Arrow into camera space, chooses between an on-screen bar
 * and an edge marker, and switches their 3D rendering on or off. Unit models and textures are
 * loaded on demand into 21-slot caches for ids 1 to 20 and are cleared together.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameWorld {
    private World world;
    private Camera camera;
    private Graphics3D g3d;
    private Background bg;
    /**
     * Shared scratch buffers reused by several methods, so results written into them are only
     * valid until the next call that uses them.
     */
    private Transform tmpTrans;
    private float[] tmpFloats;
    private float[] mat16;
    /**
     * Camera translation captured when loadModel adopts a camera; moveCamera offsets from it.
     */
    private float[] camPos;
    private Image hudImage;
    private Image arrowImage;
    private Image arrowImageR90;
    private Image arrowImageR180;
    private Image arrowImageR270;
    public Image faceImage;
    public Image skipBallImage;
    private Image hpRedImage;
    public Image hpGreenImage;
    private Image speechBoxImage;
    private Image dialogBallImage;
    
    /**
     * 21 slots so ids 1 to 20 index directly; loadUnit and loadTexture never fill slot 0, but
     * clearCaches clears it.
     */
    private Group[] unitCache = {null,null,null,null,null,null,null,null,null,null,
                                 null,null,null,null,null,null,null,null,null,null,null};
    
    private Image2D[] textureCache = {null,null,null,null,null,null,null,null,null,null,
                                      null,null,null,null,null,null,null,null,null,null,null};
    
    /**
     * drawProgress reads slot 3 of this array.
     */
    public Image[] images = {null,null,null,null,null,null,null,null,null,null,
                                     null};
    
    public Image digitsImage = null;
    public Image tipImage = null;
    public Image levelImage = null;
    public Image2D[] splashFrames = {null,null,null,null};
    /**
     * Ten rows of eight; loadBonusFrames fills only column 0, one row per 32-pixel strip of the
     * sheet.
     */
    public Image2D[][] bonusFrames = {{null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null},
                                      {null,null,null,null,null,null,null,null}};
    private Image bonusAllImage;
    private Image bulletIconsImage;
    /**
     * Frustum slopes set only when loadModel adopts a camera, and 0.0 before that.
     */
    public double viewSlopeX;
    public double viewSlopeY;
    public Font savedFont;
    public int progressPercent = 0;
    public boolean arrowVisible = false;
    public boolean actorVisible = false;
    public int[] bonusTypeMarks = {0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Set by the constructor, so each new GameWorld replaces the one reached through this field.
     */
    public static GameWorld instance;
    public static void animateGroup(Group group, int index) {
        group.animate(index);
    }

    public final void rotateGroup(Group group, float degrees) {
        group.getTransform(this.tmpTrans);
        // postRotate multiplies on the right, so the Y-axis turn is applied in the group's local
        // frame and adds to any earlier rotation.
        this.tmpTrans.postRotate(degrees, 0.0f, 1.0f, 0.0f);
        group.setTransform(this.tmpTrans);
    }
    public static void getGroupTranslation(Group group, float[] params) {
        group.getTranslation(params);
    }
    /**
     * Transform.get fills a row-major 4x4 matrix, so elements 3, 7 and 11 are the translation
     * column: the origin of A expressed in B's coordinates. For example, a head 2 units straight
     * in front of the camera gives (0, 0, -2).
     */
    public final void getOffsetBetween(Node targetA, Node targetB, float[] params) {
        targetA.getTransformTo(targetB, this.tmpTrans);
        this.tmpTrans.get(this.mat16);
        params[0] = this.mat16[3];
        params[1] = this.mat16[7];
        params[2] = this.mat16[11];
    }
    /**
     * Same extraction as getOffsetBetween, but the result is the group origin in world
     * coordinates.
     */
    public final void getWorldOffset(Group group, float[] params) {
        group.getTransformTo(this.world, this.tmpTrans);
        this.tmpTrans.get(this.mat16);
        params[0] = this.mat16[3];
        params[1] = this.mat16[7];
        params[2] = this.mat16[11];
    }
    public static void setGroupTranslation(Group group, float x, float y, float z) {
        group.setTranslation(x, y, z);
    }
    
    /**
     * The offsets are absolute, not cumulative: moveCamera(0,0,0) puts the camera back where the
     * loaded file placed it.
     */
    public final void moveCamera(float x, float y, float z) {
        this.camera.setTranslation(x + this.camPos[0], y + this.camPos[1], z + this.camPos[2]);
    }
    
    public final void renderFrame() {
        try {
            this.g3d.bindTarget(GameScreen.graphics);
            // The viewport stops 21 pixels above the bottom, leaving the strip that
            // drawBottomPanel fills with its bar. A 208-pixel-high screen renders 187 rows.
            this.g3d.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 21);
            this.g3d.render(this.world);
        } catch (Exception e) {
        } finally {
            // Runs even when bindTarget or render throws; those exceptions are swallowed, so a
            // failed frame only leaves the 3D area undrawn.
            this.g3d.releaseTarget();
        }
    }

    /**
     * Returns null when the file cannot be read or when no loaded World has a Group as its first
     * child. Otherwise it returns the first such Group, detached so that it can be added to this
     * world.
     */
    public final Group loadModel(String path, boolean takeCamera) {
        Object3D[] objects;
        try {
            objects = Loader.load(path);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return null;
        }
        Group group = null;
        int i = 0;
        while (group == null && i < objects.length) {
            if (objects[i] instanceof World) {
                if (((World)objects[i]).getChild(0) instanceof Group) {
                    if (takeCamera) {
                        // Take over the loaded world's camera, keeping the old one if there is none
                        Camera tmpCam = this.camera;
                        this.camera = ((World)objects[i]).getActiveCamera();
                        if (this.camera != null) {
                            // An M3G node can have only one parent, so the camera must leave the
                            // loaded World before addChild will accept it.
                            this.world.removeChild(tmpCam);
                            ((World)objects[i]).removeChild(this.camera);
                            this.world.addChild(this.camera);
                            this.world.setActiveCamera(this.camera);
                            // Stored as the base that moveCamera adds its offsets to.
                            this.camera.getTranslation(this.camPos);
                            this.camera.getProjection(this.tmpFloats);
                            // getProjection fills fovy, aspect, near and far. Only fovy is kept;
                            // the aspect becomes that of the viewport. For example, 176x208 gives
                            // 176/187 ≈ 0.94.
                            this.camera.setPerspective(this.tmpFloats[0], ((float)GameScreen.screenWidth) / ((float)(GameScreen.screenHeight - 21)), 0.1f, 100.0f);
                            this.camera.getProjection(this.tmpTrans);
                            this.tmpTrans.get(this.mat16);
                            // For a perspective projection m[5] = 1/tan(fovy/2) and m[0] =
                            // m[5]/aspect, so viewSlopeY = tan(fovy/2) and viewSlopeX =
                            // aspect*tan(fovy/2). For example, fovy 60 gives viewSlopeY ≈ 0.577.
                            // drawEntities uses these as the view-frustum slopes.
                            this.viewSlopeY = 1.0f / this.mat16[5];
                            this.viewSlopeX = 1.0f / this.mat16[0];
                        } else {
                            // The loaded World had no active camera, so the current one stays.
                            this.camera = tmpCam;
                        }
                    }
                    // Detached for the same single-parent reason as the camera.
                    group = (Group)((World)objects[i]).getChild(0);
                    ((World)objects[i]).removeChild(group);
                }
            }
            i++;
        }
        return group;
    }

    public final void drawBottomPanel(boolean withBar) {
        if (withBar) {
            GameScreen.graphics.drawRegion(this.hudImage,0,15,176,21,0,0,GameScreen.screenHeight,Graphics.BOTTOM|Graphics.LEFT);
        }
        GameScreen.graphics.drawRegion(this.hudImage,0,0,33,15,0,0,GameScreen.screenHeight-36,Graphics.TOP|Graphics.LEFT);
        GameScreen.graphics.drawRegion(this.hudImage,142,0,33,15,0,GameScreen.screenWidth,GameScreen.screenHeight-36,Graphics.TOP|Graphics.RIGHT);
    }
    
    public final void drawEntities(Actor character, Arrow arrow) {
        if (character != null) {
            // reproject acts as a recompute flag. The projection and bar/marker choice run once and
            // are then reused until it is set again.
            if (character.reproject) {
                character.onScreen = true;
                // Camera-space position of the head, which feeds the frustum test and is reused by
                // the later visibility test.
                this.getOffsetBetween(character.headGroup,this.camera,character.cameraPos);
                // Outside the camera's view frustum
                if (!character.isPlayer) {
                    // Camera space looks down -Z, so a point is on screen only when z <= 0 and |y|
                    // <= viewSlopeY*-z and |x| <= viewSlopeX*-z. A failed test clears onScreen, so
                    // the edge marker is drawn instead of the bar. Player actors always count as on
                    // screen.
                    if (!(character.cameraPos[2] <= 0.0f) || (Math.abs(character.cameraPos[1]) > ((this.viewSlopeY * -character.cameraPos[2]))) || (Math.abs(character.cameraPos[0]) > ((this.viewSlopeX * -character.cameraPos[2])))) {
                        character.onScreen = false;
                    }
                }
                if (character.onScreen) {
                    // An on-screen actor gets screen coordinates for its bar. Otherwise the
                    // actor's arrow data is updated for drawMarker.
                    character.updateScreenPosition();
                } else {
                    character.updateArrowDirection();
                }
                character.reproject = false;
            }
            if (character.onScreen) {
                // In game mode 2 the single bar is skipped for on-screen actors, but off-screen
                // markers and trail bars are still drawn.
                if (GameScreen2.gameMode != 2) {
                    this.drawHealthBar(character);
                }
            } else {
                this.drawMarker(character);
            }
            // The trail is decayed before drawing, so entries removed by decayTrail are not drawn
            // this frame.
            character.decayTrail();
            this.drawHealthBars(character);
        }
        if (arrow != null) {
            // Unlike the actor, reproject is cleared only on the off-screen path, so an on-screen
            // arrow is reprojected on every frame.
            if (arrow.reproject) {
                arrow.onScreen = true;
                this.getOffsetBetween(arrow.sprite,this.camera,arrow.cameraPos);
                if (!(arrow.cameraPos[2] <= 0.0f) || (Math.abs(arrow.cameraPos[1]) > ((this.viewSlopeY * -arrow.cameraPos[2]))) || (Math.abs(arrow.cameraPos[0]) > ((this.viewSlopeX * -arrow.cameraPos[2])))) {
                    arrow.onScreen = false;
                }
            }
            if (!arrow.onScreen) {
                // The right/left edge is tried first. arrowY = (screenHeight - 30 - (screenWidth -
                // 10) * y / |x|) >> 1, with the int cast made before the shift. On a 176x208
                // screen, y = 0 gives 89, and y/|x| = 0.5 gives (178 - 83) >> 1 = 47. When x is 0
                // the division overflows, the cast saturates, and the top/bottom branch is taken.
                if (arrow.reproject) {
                    // Place the off-screen indicator on the screen edge nearest to the target
                    arrow.arrowY = (int)(GameScreen.screenHeight - 30 - (GameScreen.screenWidth-10)*arrow.cameraPos[1]/Math.abs(arrow.cameraPos[0]))>>1;
                    // Too close to the top, or into the bottom panel, so the icon moves to the top
                    // or bottom edge and arrowX becomes its x. x = 0 gives screenWidth/2.
                    if (arrow.arrowY <= 5 || arrow.arrowY >= GameScreen.screenHeight - 36) {
                        // For example, x/|y| = 0.5 on a 176x208 screen gives (176 + 168 * 0.5) >>
                        // 1 = 130.
                        arrow.arrowX = (int)(GameScreen.screenWidth + (GameScreen.screenHeight - 40)*arrow.cameraPos[0]/Math.abs(arrow.cameraPos[1])) >> 1;
                        // arrowDir picks the edge drawArrowIcon uses: 0 top, 1 bottom, 2 right, 3
                        // left.
                        if (arrow.cameraPos[1] > 0.0f) {
                            arrow.arrowDir = 0;
                        } else {
                            arrow.arrowDir = 1;
                        }
                    } else if (arrow.cameraPos[0] > 0.0f) {
                        arrow.arrowDir = 2;
                    } else {
                        arrow.arrowDir = 3;
                    }
                }
                // The projection above runs only while reproject is set. Clearing it here means
                // later frames reuse the stored edge position until reproject is set again.
                arrow.reproject = false;
                this.drawArrowIcon(arrow);
            }
        }
        // A second, looser test sets the 3D rendering flag. It uses the cameraPos from the last
        // reprojection and widens the frustum by 0.9 units, so a model near the edge keeps
        // rendering while its marker may already be shown.
        if (character != null) {
            this.actorVisible = true;
            if (!character.isPlayer) {
                if (!(character.cameraPos[2] <= 0.0f) || (Math.abs(character.cameraPos[1]) > ((this.viewSlopeY * -character.cameraPos[2])+0.9f)) || (Math.abs(character.cameraPos[0]) > ((this.viewSlopeX * -character.cameraPos[2])+0.9f))) {
                    this.actorVisible = false;
                }
            }
            // Player actors always render; other actors stop rendering when well outside the view.
            character.root.setRenderingEnable(this.actorVisible);
        }
        if (arrow != null) {
            this.arrowVisible = true;
            // Same widened test for the arrow sprite, using its last stored camera position.
            if (!(arrow.cameraPos[2] <= 0.0f) || (Math.abs(arrow.cameraPos[1]) > ((this.viewSlopeY * -arrow.cameraPos[2])+0.9f)) || (Math.abs(arrow.cameraPos[0]) > ((this.viewSlopeX * -arrow.cameraPos[2])+0.9f))) {
                this.arrowVisible = false;
            }
            arrow.sprite.setRenderingEnable(this.arrowVisible);
        }
    }
    
    /**
     * Draws the rotated arrow on the edge chosen by arrowDir: top at y 1, bottom anchored at
     * screenHeight - 31, just above the bottom panel, and right or left 1 pixel in from the side.
     * Any other arrowDir draws nothing.
     */
    private void drawMarker(Actor actor) {
        switch (actor.arrowDir) {
            case 0:
                GameScreen.graphics.drawImage(this.arrowImage,actor.arrowX,1,Graphics.TOP|Graphics.HCENTER);
                break;
            case 1:
                GameScreen.graphics.drawImage(this.arrowImageR180,actor.arrowX,GameScreen.screenHeight-31,Graphics.BOTTOM|Graphics.HCENTER);
                break;
            case 2:
                GameScreen.graphics.drawImage(this.arrowImageR90,GameScreen.screenWidth-1,actor.arrowY,Graphics.RIGHT|Graphics.VCENTER);
                break;
            case 3:
                GameScreen.graphics.drawImage(this.arrowImageR270,1,actor.arrowY,Graphics.VCENTER|Graphics.LEFT);
                break;
        }
    }

    /**
     * Same edge layout as drawMarker, but it uses the arrow's own pre-rotated images.
     */
    private static void drawArrowIcon(Arrow arrow) {
        switch (arrow.arrowDir) {
            case 0:
                GameScreen.graphics.drawImage(arrow.baseImage,arrow.arrowX,1,Graphics.TOP|Graphics.HCENTER);
                break;
            case 1:
                GameScreen.graphics.drawImage(arrow.rotated180Image,arrow.arrowX,GameScreen.screenHeight-31,Graphics.BOTTOM|Graphics.HCENTER);
                break;
            case 2:
                GameScreen.graphics.drawImage(arrow.rotated270Image,GameScreen.screenWidth-1,arrow.arrowY,Graphics.RIGHT|Graphics.VCENTER);
                break;
            case 3:
                GameScreen.graphics.drawImage(arrow.rotated90Image,1,arrow.arrowY,Graphics.VCENTER|Graphics.LEFT);
                break;
        }
    }

    /**
     * Each trail entry is {x, y, width}. The bar image is cropped to that width and 7 pixels of
     * height, then centred on x, y.
     */
    private void drawHealthBars(Actor character) {
        for (int i = 0; i < character.trailCount; i++) {
            GameScreen.graphics.drawRegion(character.isPlayer?this.hpGreenImage:this.hpRedImage,0,0,character.trail[i][2],7,0,character.trail[i][0],character.trail[i][1],Graphics.VCENTER|Graphics.HCENTER);
        }
    }

    private void drawHealthBar(Actor character) {
        // The source region is cropped, so barWidth sets the visible length of the bar. It is
        // green for the player and red for others.
        GameScreen.graphics.drawRegion(character.isPlayer?this.hpGreenImage:this.hpRedImage,0,0,character.barWidth,character.barHeight,0,character.screenX,character.screenY,Graphics.VCENTER|Graphics.HCENTER);
    }
    
    public final boolean addNode(Node node) {
        // Returns false on null, so a failed loadModel result can be passed in directly.
        if (node == null) return false;
        this.world.addChild(node);
        return true;
    }
    
    public final void setBackgroundColor(int color) {
        this.bg.setColor(color);
    }
    
    public GameWorld() {
        GameWorld.instance = this;
        this.world = new World();
        this.tmpTrans = new Transform();
        this.camPos = new float[3];
        this.mat16 = new float[16];
        this.tmpFloats = new float[4];
        this.g3d = Graphics3D.getInstance();
        this.bg = new Background();
        this.world.setBackground(this.bg);
        try {
            // Each load has its own try block, so a missing file leaves only that field null.
            this.hudImage = Image.createImage("/hud.png");
        } catch (IOException ex) {}
        try {
            this.arrowImage = Image.createImage("/arrow.png");
            // The three rotated copies come from arrow.png. They share one try block, so if that
            // file fails to load, none of them exist.
            this.arrowImageR180 = Image.createImage(this.arrowImage,0,0,this.arrowImage.getWidth(),this.arrowImage.getHeight(),Sprite.TRANS_ROT180);
            this.arrowImageR270 = Image.createImage(this.arrowImage,0,0,this.arrowImage.getWidth(),this.arrowImage.getHeight(),Sprite.TRANS_ROT270);
            this.arrowImageR90 = Image.createImage(this.arrowImage,0,0,this.arrowImage.getWidth(),this.arrowImage.getHeight(),Sprite.TRANS_ROT90);
        } catch (IOException ex) {}
        try {
            this.hpRedImage = Image.createImage("/hp_red.png");
        } catch (IOException ex) {}
        try {
            this.hpGreenImage = Image.createImage("/hp_green.png");
        } catch (IOException ex) {}
        try {
            this.speechBoxImage = Image.createImage("/speechbox.png");
        } catch (IOException ex) {}
        try {
            this.dialogBallImage = Image.createImage("/dialog_ball.png");
        } catch (IOException ex) {}
        try {
            // Exception is caught here rather than IOException, so a failure while building the
            // Image2D is also ignored.
            this.splashFrames[0] = new Image2D(Image2D.RGBA,Image.createImage("/splash.png"));
        } catch (Exception ex) {}
    }
    
    /**
     * Draws the speech box, the dialog ball, the speaker face with a skip ball, then the
     * '/'-separated message text in a bold medium font. The caller's font is restored afterwards.
     */
    public final void drawDialog() {
        if (this.speechBoxImage != null) {
            GameScreen.graphics.drawImage(this.speechBoxImage,10,GameScreen.screenHeight-175+0,Graphics.TOP|Graphics.LEFT);
        }
        if (this.dialogBallImage != null) {
            GameScreen.graphics.drawImage(this.dialogBallImage,0,GameScreen.screenHeight,Graphics.BOTTOM|Graphics.LEFT);
        }
        try {
            // The face and skip images are loaded from resources on every call and dropped at the
            // end. If the face fails to load, the skip ball is not tried either.
            this.faceImage = Image.createImage("/face" + GameScreen2.messageFace + ".png");
            this.skipBallImage = Image.createImage("/skip_ball.png");
        } catch (IOException ex) {}
        if (this.faceImage != null) {
            GameScreen.graphics.drawImage(this.faceImage,25,GameScreen.screenHeight-25,Graphics.VCENTER|Graphics.HCENTER);
            GameScreen.graphics.drawImage(this.skipBallImage,GameScreen.screenWidth,GameScreen.screenHeight,Graphics.BOTTOM|Graphics.RIGHT);
        }
        this.skipBallImage = null;
        this.faceImage = null;
        if (GameScreen2.overlayMessage != null) {
            this.savedFont = GameScreen.graphics.getFont();
            GameScreen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
            int i = 0;
            // y advances by one font height before each line, so the first baseline is at
            // screenHeight - 173 + height.
            int y = GameScreen.screenHeight - 173;
            int height = GameScreen.graphics.getFont().getHeight();
            boolean done = false;
            // Lines of the message are separated by '/'
            while (!done) {
                y += height;
                int n = GameScreen2.overlayMessage.indexOf('/',i);
                if (n == -1) {
                    done = true;
                    n = GameScreen2.overlayMessage.length();
                }
                GameScreen.graphics.drawSubstring(GameScreen2.overlayMessage,i,n-i,15,y,Graphics.BASELINE|Graphics.LEFT);
                // Example "Hi/there": the first pass draws "Hi" and i becomes 3; no '/' remains,
                // so "there" is drawn and the loop stops. A trailing '/' ends the loop without
                // drawing an empty line. An empty message draws one empty substring.
                i = n + 1;
                if (i >= GameScreen2.overlayMessage.length()) done = true;
            }
            GameScreen.graphics.setFont(this.savedFont);
            this.savedFont = null;
        }
    }
    
    public final void drawBulletIcon(int startX,int startY,int index) {
        // Icons are 25x30 and laid side by side, and index counts from 1. Index 3 reads source x
        // 50. loadBulletIcons must run first.
        GameScreen.graphics.drawRegion(this.bulletIconsImage,(index - 1) * 25,0,25,30,0,startX,startY,Graphics.TOP|Graphics.LEFT);
    }
    
    public final void removeNode(Node node) {
        this.world.removeChild(node);
    }
    
    public final void loadTexture(int id) {
        // Ids outside 1 to 20 are ignored. The file name is "/texture0" followed by the id, so id
        // 12 reads "/texture012.png". A failed load leaves the slot null, so a later call tries
        // again.
        if (id >= 1 && id <= 20) {
            if (this.textureCache[id] == null) {
                try {
                    this.textureCache[id] = new Image2D(Image2D.RGBA,Image.createImage("/texture0" + id + ".png"));
                } catch (Exception e) {
                }
            }
        }
    }
    
    public final void loadUnit(int id) {
        if (id >= 1 && id <= 20) {
            if (this.unitCache[id] == null) {
                try {
                    // loadModel returns null on a read error, which leaves the slot empty for a
                    // retry on the next call.
                    this.unitCache[id] = loadModel("/unit0" + id + ".m3g",false);
                } catch (Exception e) {
                }
            }
        }
    }
    
    public final void clearCaches() {
        // The bound is inclusive, so all 21 slots, slot 0 included, are cleared.
        for (int i = 0; i <= 20; i++) {
            this.textureCache[i] = null;
            this.unitCache[i] = null;
        }
    }
    
    public final Group getUnit(int id) {
        // No range check: ids outside 0 to 20 throw ArrayIndexOutOfBoundsException, and an id that
        // has not been loaded returns null.
        return this.unitCache[id];
    }
    
    public final Image2D getTexture(int id) {
        return this.textureCache[id];
    }
    
    public final Group getUnitCopy(int id,Group src) {
        if (this.unitCache[id] == null) return src;
        // duplicate gives each caller its own copy, so the cached model is never placed in a scene
        // itself. Until the unit is loaded, src is returned unchanged.
        return (Group)this.unitCache[id].duplicate();
    }
    
    public final boolean applyTexture(int id,Group root,Appearance app,Texture2D tex) {
        // Walks the tree recursively. Only meshes whose appearance 0 has a texture at unit 0 are
        // changed. The app and tex built at one level are reused by later siblings and passed into
        // subgroups, but are not passed back up to the parent. The result is true for any id of 1
        // or more with a non-null root, whether or not a mesh changed.
        if (id < 1 || root == null) return false;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChild(i) instanceof Mesh) {
                Mesh mesh = (Mesh)root.getChild(i);
                Appearance origApp = mesh.getAppearance(0);
                Texture2D origTex = origApp.getTexture(0);
                if (origTex != null) {
                    // Build one shared textured appearance and reuse it for every textured mesh
                    if (app == null) {
                        app = (Appearance)origApp.duplicate();
                        if (tex == null) {
                            tex = (Texture2D)origTex.duplicate();
                        }
                        // When the caller supplies tex, its image is replaced in place, so every
                        // appearance that shares that Texture2D changes too.
                        tex.setImage(this.textureCache[id]);
                        app.setTexture(0,tex);
                    }
                    mesh.setAppearance(0,app);
                }
            } else if (root.getChild(i) instanceof Group) {
                GameWorld.instance.applyTexture(id,(Group)root.getChild(i),app,tex);
            }
        }
        return true;
    }

    public final void loadBulletIcons() {
        if (this.bulletIconsImage == null) {
            try {
                this.bulletIconsImage = Image.createImage("/bicons.png");
            } catch (IOException ex) {}
        }
    }

    public final void loadBonusFrames() {
        // Guarded on the first frame, so the sheet is sliced once until clearBonusFrames runs. A
        // 96-pixel-high sheet yields rows 0 to 2, each a 256x32 strip.
        if (this.bonusFrames[0][0] == null) {
            try {
                this.bonusAllImage = Image.createImage("/bonusall.png");
                for (int i = 0; i < this.bonusAllImage.getHeight() / 32; i++) {
                    this.bonusFrames[i][0] = new Image2D(Image2D.RGBA,Image.createImage(this.bonusAllImage,0,i*32,256,32,Sprite.TRANS_NONE));
                }
            } catch (IOException ex) {}
            // Only the sliced frames are kept; the full sheet is released even if slicing failed.
            this.bonusAllImage = null;
        }
    }
    
    public final void clearBonusFrames() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 8; j++) {
                this.bonusFrames[i][j] = null;
            }
        }
    }

    public final void releaseBulletIcons() {
        // Clears the icon sheet, so the next loadBulletIcons reads it again.
        this.bulletIconsImage = null;
    }

    /**
     * Draws a 77x25 region from images[3] at the top centre and flushes, then draws the percentage
     * in white over it and flushes again. For example, progressPercent 40 shows "40%". The
     * caller's font is restored at the end.
     */
    public final void drawProgress() {
        GameScreen.graphics.drawRegion(GameWorld.instance.images[3], 50, 100, 77, 25, 0, GameScreen.screenWidth >> 1, 140, Graphics.TOP|Graphics.HCENTER);
        GameScreen.instance.flushGraphics();
        GameScreen.graphics.setColor(0xFFFFFF);
        this.savedFont = GameScreen.graphics.getFont();
        GameScreen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
        GameScreen.graphics.drawString("" + GameWorld.instance.progressPercent + "%",GameScreen.screenWidth >> 1, 140, Graphics.TOP|Graphics.HCENTER);
        GameScreen.instance.flushGraphics();
        GameScreen.graphics.setFont(this.savedFont);
        this.savedFont = null;
    }
}
