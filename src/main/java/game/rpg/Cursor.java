/*
 * Moves a selection cursor across the battle map in 24-pixel tiles. setDirection picks a
 * neighbouring tile only while no move is pending, advance slides the pixel position toward it and
 * then commits the tile, and each moving step recenters the camera. draw places an arrow image
 * relative to the camera.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;

public class Cursor
{
    BattleScreen game;
    int tileX = 0;
    int tileY = 0;
    int pixelX = 0;
    int pixelY = 0;
    int targetX = -1;
    int targetY = -1;
    
    public Cursor(BattleScreen game_, int tileX_, int tileY_)
    {
        game = game_;
        tileX = tileX_;
        tileY = tileY_;
        pixelX = tileX*24;
        pixelY = tileY*24;
        game.centerCamera(pixelX, pixelY);
    }
    
    /**
     * Takes the row before the column, and snaps the pixel position back onto the current tile
     * before the slide starts.
     */
    public void setTarget(int y, int x)
    {
        targetX = x;
        targetY = y;

        pixelX = tileX*24;
        pixelY = tileY*24;
    }
    
    public void setDirection(byte dir)
    {
        // A pending move blocks new ones. An axis that would leave the map keeps its current tile,
        // so the move may collapse to staying put.
        if (targetX == -1)
        {
            targetX = tileX + GameConstants.dirX[dir];
            if (targetX < 0 || targetX == game.mapCols)
            {
                targetX = tileX;
            }
            
            targetY = tileY + GameConstants.dirY[dir];
            if (targetY < 0 || targetY == game.mapRows)
            {
                targetY = tileY;
            }
        }
    }
    
    public void advance()
    {
        if (targetX != -1 && targetY != -1)
        {
            // Each axis steps 6 pixels per call until its distance is covered, so a one-tile move
            // takes four calls.
            if (Math.abs(pixelX - tileX*24) < Math.abs((targetX-tileX)*24))
                pixelX += (targetX > tileX ? 1 : (targetX == tileX ? 0 : -1))*6;
            if (Math.abs(pixelY - tileY*24) < Math.abs((targetY-tileY)*24))
                pixelY += (targetY > tileY ? 1 : (targetY == tileY ? 0 : -1))*6;
            
            if (Math.abs(pixelX - tileX*24) >= Math.abs((targetX-tileX)*24) && Math.abs(pixelY - tileY*24) >= Math.abs((targetY-tileY)*24))
            {
                tileX = targetX;
                tileY = targetY;
                pixelX = tileX*24;
                pixelY = tileY*24;
                targetX = -1;
                targetY = -1;
            }

            game.centerCamera(pixelX, pixelY);
        }
    }
    
    public void draw()
    {
        game.game.bufferGraphics.drawImage(game.directionArrow, pixelX-game.cameraX-4, pixelY-game.cameraY-4, Graphics.TOP | Graphics.LEFT);
    }
}
