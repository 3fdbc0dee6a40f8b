package unnamed;

import javax.microedition.m3g.Group;

//--------------------------------- ** ---------------------------------

public final class AnimatedModel {

    public  Group root;
    public Group                          currentFrameGroup;

    public int              frameCount;

    public int              currentFrame                   = 1;

    public float[]          position                       = { 0.0f, 0.0f, 0.0f };
    public float            radius;
    public String frameEvents;

// --------------------------------- ** ---------------------------------

    public AnimatedModel( String fileName, int textureIndex, int frames ){

        // If loading returns null, root stays null, frameCount stays 0 and nothing is added to the
        // world.
        root = GameWorld.instance.loadModel( "/" + fileName + ".m3g", false );

        if( root != null ){

            // Binding the texture
            if( textureIndex > 0 ){
                // A textureIndex of 0 or less skips both texture binding and addModel.
                GameWorld.instance.loadTexture( textureIndex );
                GameWorld.instance.applyTexture( textureIndex, root, null, null );
            }

            // Storing anim. frame count
            frameCount = frames;

            // Getting first frame
            currentFrameGroup = (Group)root.find( 1 );

            // Disabling rendering of the remaining frames
            for( int i = 2 ; i <= frameCount ; i++ ){
            	((Group)root.find( i )).setRenderingEnable( false );
            }

            // adding the model to world view
            GameWorld.instance.addNode( root );

        }

    }

// --------------------------------- ** ---------------------------------

    public final void advanceFrame(){

        // disabling rendering of the current frame
        if(currentFrame < frameCount){

            // Frames are child groups found by user IDs 1..frameCount, with only one rendered at a
            // time. Playback stops on the last frame and never wraps, so the events below fire
            // once.
            currentFrameGroup.setRenderingEnable( false );

            // updating current frame
                currentFrame = currentFrame + 1;

            // updating current frame group ptr
            currentFrameGroup = (Group)root.find( currentFrame );

            // enabling rendering of the current frame
            currentFrameGroup.setRenderingEnable( true );

            // time to trigger the events associated with this frame
            if( currentFrame == frameCount ){

                // frameEvents holds space-separated decimal event ids, each followed by a space,
                // e.g. "3 12 " triggers 3, then 12. Extra spaces are skipped, and null means no
                // events.
                boolean searching = true;
                boolean foundEvent = false;
                int spacePos = 0;

                while( searching ){

                    if ( foundEvent ){

                        searching = false;

                    }else{

                        if( frameEvents == null ){

                            foundEvent = true;
                            searching = false;

                        }else{

                            // skipping any space padding in frame events
                            while( ( spacePos < frameEvents.length() ) && ( frameEvents.charAt( spacePos ) == ' ' ) ){
                            	spacePos++;
                            }

                            // finding the next space pos
                            if( spacePos < frameEvents.length() ){

                                int tempSpacePos = frameEvents.indexOf( ' ', spacePos );
                                EffectManager.instance.queueLine( Integer.parseInt( frameEvents.substring( spacePos, tempSpacePos ) ) );
                                spacePos = tempSpacePos;
                                searching = true;

                                // reached end of string
                            }else{
                                foundEvent = true;
                                searching = false;
                            }

                        }

                    }

                }

            }

        }

    }

    public final void setPosition( float x, float y, float z ){
        root.setTranslation( x, y, z );
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    public final void setYaw( float delta ){
        // Only one wrap is applied: 370 becomes 10 and -30 becomes 330. Values below -360 or at
        // 720 and above stay out of range. The radius field is not updated.
        if( delta >= 360.0f ){ delta -= 360.0f; }
        if( delta < 0.0f ){ delta += 360.0f; }
        GameWorld.instance.rotateGroup(root, delta );
    }

    public final void dispose(){
    	// After this, root is null, so the other methods must not be called.
    	GameWorld.instance.removeNode(root);
        currentFrameGroup = null;
        root = null;
    }

}
//--------------------------------- ** ---------------------------------
