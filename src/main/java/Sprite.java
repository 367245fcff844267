/*
 * Holds an image loaded from a PNG resource or from Game resource data, or a view of one cell of
 * another sprite's image, with an optional horizontal shift. A full image is drawn directly. A
 * cell is drawn by narrowing the clip to the cell, drawing the whole image shifted so the cell
 * lands at the position, and then restoring the old clip.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	public Image image;
	private boolean clipped = false;
	private int offsetX, offsetY;
	public int width, height;
	private int shiftX, shiftY;
	private static Hashtable table = new Hashtable();

	public Sprite( Sprite sprite, int column, int row, int cutWidth, int cutHeight )
	{
		image = sprite.image;
		width = cutWidth;
		height = cutHeight;
		// Cuts cell (column, row) of size cutWidth by cutHeight out of the parent image, relative to the parent's own
		// offset.
		offsetX = sprite.offsetX + column*cutWidth;
		offsetY = sprite.offsetY + row*cutHeight;
		clipped = true;
	}
	
	/**
	 * Copies a sprite and its cell, adding dx to its shift; the image is shared, so shifts add up
	 * through chains of copies.
	 */
	public Sprite( Sprite sprite, int dx )
	{
		image = sprite.image;
		width = sprite.width;
		height = sprite.height;
		
		shiftX = sprite.shiftX + dx;
		shiftY = sprite.shiftY;
		offsetX = sprite.offsetX;
		offsetY = sprite.offsetY;
		clipped = sprite.clipped;
	}	



	
	public Sprite( String name, boolean fromData )
	{


		if( fromData == false )
		{

			try
			{
				image = Image.createImage( "/"+ name +".png");
			}
			catch( IOException er )
			{
			}

		}
		else
		{
			if( image == null )
			{
				byte[] data = Game.findResource( name );

				if( data != null )
				{

					image = Image.createImage ( data, 0, data.length );
				}

			}


		}

		width = (short)image.getWidth ( );
		height = (short)image.getHeight ( );
		
		clipped = false;

	}

//-------------------------------------------------------------------------------------------------

	public final void paint( Graphics g, int xpos, int ypos )
	{
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		paint( g, xpos, ypos, 20 );
		
	}
	
//-------------------------------------------------------------------------------------------------

	public final void paint( Graphics g, int xpos, int ypos, int anchor )
	{
		if( clipped == false)
		{
			g.drawImage( image, xpos+shiftX, ypos+shiftY, anchor );

			return;
		}

		// Cells apply the anchor by hand because drawImage below gets anchor 0: bits 8 and 32 are
		// RIGHT and BOTTOM, and bits 1 and 2 are HCENTER and VCENTER.
		if( ( anchor & 8) !=0 )
		{
			xpos -= this.width;
		}
		else if( ( anchor & 1) != 0 )
		{
			xpos -= this.width >> 1;
		}

		if( ( anchor & 32) !=0 )
		{
			ypos -= this.height;
			
		}
		else if( ( anchor & 2) !=0 )
		{
			ypos -= this.height >>1;
		}
	
        int oldClipX = g.getClipX ( );
		int oldClipY = g.getClipY ( );
		int oldClipWidth = g.getClipWidth ( );
		int oldClipHeight = g.getClipHeight ( );

		int posX = xpos + shiftX;
		int posY = ypos + shiftY;
		

		g.clipRect ( posX, posY, width, height );

		// Subtracting the cell offset puts the cell's corner at posX, posY; for example, cell
		// (2,1) of a 16x16 grid has offset (32,16), so the image is drawn at posX-32, posY-16.
		g.drawImage( image, posX - offsetX, posY - offsetY, 0 );

		g.setClip ( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
		
    }

}
