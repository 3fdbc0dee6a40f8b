/*
 * Wraps a Sprite3D that plays an eight-frame animation, 32 pixels per frame, taken from
 * GameWorld's bonusFrames for this arrow's type, plus four rotations of a PNG loaded for the same
 * type. The constructor builds the sprite and the images. update, called once per frame, advances
 * the animation every 125 ms and shows or hides the sprite by onScreen. reset hides and parks the
 * sprite, while release removes it from the world and drops its images.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Sprite3D;

// --------------------------------- ** ---------------------------------

public final class Arrow{

    // type fields
    public Sprite3D 			sprite;

    public int				type;
    public int arrowY;

    // animation fields
    public float 			radius = 0.4f;
    public float[]          cameraPos;

    public boolean onScreen;

    public int             arrowX;

    public boolean          dead;
    public int              frame;
    public int              animTime;

    public long spawnTime;

    public boolean          reproject;


    public int             arrowDir;

    public String          pickupLines;

    public Image baseImage;
    public Image rotated180Image;
    public Image rotated90Image;
    public Image rotated270Image;

    public volatile float[]        position;

    public boolean active;


// -------------------------------------------------------------------------

    public Arrow( int type ){

        active = false;

        cameraPos = new float[3];
        position = new float[3];
        reproject = true;

        this.type = type;

        // The sprite is built only when the first bonusFrames image for this type's tile exists.
        // Otherwise sprite stays null and the image loading below is skipped, and update,
        // setPosition and reset must not be called.
        if( GameWorld.instance.bonusFrames[SpriteTable.tileIndices[this.type]][0] != null ){
            sprite = new Sprite3D( false, GameWorld.instance.bonusFrames[SpriteTable.tileIndices[this.type]][0], new Appearance() );
        }

        if( sprite != null ){

            // preparing the sprite
            sprite.setCrop( 0, 0, 32, 32 );
            Appearance appearance = sprite.getAppearance();
            CompositingMode compMode = new CompositingMode();
            compMode.setBlending( CompositingMode.ALPHA );
            appearance.setCompositingMode( compMode );

            try{

                // For type 3 this loads "/arrow_b03.png"; the three copies below are the same
                // image turned by 180, 270 and 90 degrees.
                baseImage = Image.createImage("/arrow_b0" + type + ".png" );
                rotated180Image = Image.createImage(baseImage,0,0,baseImage.getWidth(),baseImage.getHeight(), Sprite.TRANS_ROT180);
                rotated270Image = Image.createImage(baseImage,0,0,baseImage.getWidth(),baseImage.getHeight(), Sprite.TRANS_ROT270);
                rotated90Image = Image.createImage(baseImage,0,0,baseImage.getWidth(),baseImage.getHeight(), Sprite.TRANS_ROT90);

            }
            catch( Exception e ){
                // Images assigned before the failing call are kept and the rest stay null.
                System.out.println("Error while loading arrow__.png");
            }

        }

    }

// --------------------------------- ** ---------------------------------

    public final void update(){

        animTime += GameLoop.frameDelta;

        // One frame per 125 ms, so the eight frames loop once a second, and the remainder is
        // carried. For example, animTime 110 plus a 40 ms delta gives 150, so the frame advances
        // and 25 is kept. At most one frame advances per call.
        if( animTime >= 125 ){

            animTime -= 125;

            frame++;

            if( frame == 8 ){
                frame = 0;
            }

        }

        if( onScreen ){

            sprite.setRenderingEnable( true );
            sprite.setCrop( frame * 32, 0, 32, 32 );

        }else{

            sprite.setRenderingEnable( false );
        }

    }

// -------------------------------------------------------------------------

    /** Sets the position of this sprite
     */
    public final void setPosition( float px, float py, float pz ){
        sprite.setTranslation( px, py, pz );
        // Only position is updated here, not cameraPos.
        position[0] = px;
        position[1] = py;
        position[2] = pz;
    }

// -------------------------------------------------------------------------

    public final void release(){

        if( sprite != null ){
            GameWorld.instance.removeNode( sprite );
        }

        active = false;

        sprite = null;

        baseImage = null;
        rotated180Image = null;
        rotated90Image = null;
        rotated270Image = null;
        pickupLines = null;

        type = -1;

    }

// -------------------------------------------------------------------------

    public final void reset(){

        sprite.setRenderingEnable( false );
        // Moves the sprite to y 100 and hides it; unlike release, the sprite and images are kept.
        setPosition( 0.0f, 100.0f, 0.0f );
        active = false;
        pickupLines = null;
    }

// -------------------------------------------------------------------------

} // close class

// --------------------------------- ** ---------------------------------
