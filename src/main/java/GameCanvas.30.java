import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  public static int frameState;
  public static int selectedOption = -1;
  public static int previousOption = -1;
  public static int optionOffset = 0;
  public static int tickCount;
  public static int keyState;
  public static Object[][] objectTables;
  public static int scrollX;
  public static int scrollY;
  public static int scrollStep;
  public static boolean paused;
  public static Object[][] spriteSheets;
  public static String statusText2;
  public static Graphics screenGraphics2;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static boolean flagSet;
  public static int clipLeft;
  public static int clipTop;
  public static int clipWidth;
  public static int clipHeight;
  public static Image bufferImage;
  public static int[] itemCounts;
  public static int activeTab;
  public static int bossIndex;
  public static int entityCount;
  public static byte[] entryIds;
  public static byte[] dataArr;
  public static byte[] entityType;
  public static short[] entryParamA;
  public static byte[] entityGroups;
  public static short[] entityIds;
  public static byte[] entryParamC;
  public static short[] entryRanks;
  public static byte[] exitIds;
  public static short[][][] mapLayers;
  public static Object[][] scriptTables;
  public static short[] flagArray;
  public static short scriptCursor;
  public static boolean hasSave;
  public static int loadTimer;
  public static int bestProgress;
  public static Object[] cameraObject;
  public static int currentLevel;
  public static byte[] saveData;
  public static int cursorIndex;
  public static int offsetX3;
  public static int offsetY3;
  public static int viewWidth;
  public static int viewHeight;
  public static int mapWidth2;
  public static int dataLength;
  public static Object[][] entities;
  public static int entityCount2;
  public static Object[][] itemSprites;
  public static int itemCount2;
  public static Object[][] allObjects;
  public static boolean canAttack;
  public static Object[] activeObject;
  public static short cursorX;
  public static short cursorY2;
  public static int headerBase;
  public static boolean hasPendingSave;
  public static byte[] auxBlob1;
  public static byte[] auxBlob2;
  public static byte[] auxBlob3;
  public static byte[] auxBlob4;
  public static byte auxMode;
  public static int[] particleBaseX;
  public static int[] particleBaseY;
  public static int[] particleTimer;
  public static int[] particleX;
  public static int[] particleY;
  public static int fadeLevel2;
  public static int fadeTarget;
  public static int centerX;
  public static int centerY;
  public static int[] particleX2;
  public static int[] particleY2;
  public static int[] particleChar;
  public static int[] particleAge;
  public static byte fxState;
  public static byte fxTimer;
  public static boolean flagK;
  public static int fadeAlpha;
  public static int fadeTarget2;
  public static int fadeStep;
  public static ByteArrayInputStream[] resourceStreams;
  public static byte[][] byteTable;

  // Reads a length-prefixed byte block; a zero length yields null
  private static byte[] readPrefixedBytes( byte [] bData, int iOffset )
  {
    short iLength = readShort( bData, iOffset );
    iOffset = iOffset + 2;

    if( iLength == 0 )
    {
      return null;
    }

    byte [] bResult = new byte [iLength];
    System.arraycopy( bData, iOffset, bResult, 0, iLength );

    return bResult;
  }

  private static void syncRecordStore( boolean bIsSave )
  {
    RecordStore rsStore = null;
    try
    {
      rsStore = RecordStore.openRecordStore( statusText2, true );
      RecordEnumeration reEnum = rsStore.enumerateRecords( null, null, false );
      if( bIsSave )
      {
        // 256 covers the 128 two-byte flags and 1 the auxMode byte, so headerBase must cover at
        // least the three leading bytes written below.
        int iRequired = headerBase + 256 + 1;
        if( auxMode != -1 )
        {
          // Each aux blob has a 2-byte length prefix. A null blob costs only the prefix and reads
          // back as null.
          iRequired += 2;
          if( auxBlob1 != null )
          {
            iRequired += auxBlob1.length;
          }
          iRequired += 2;
          if( auxBlob2 != null )
          {
            iRequired += auxBlob2.length;
          }
          iRequired += 2;
          if( auxBlob3 != null )
          {
            iRequired += auxBlob3.length;
          }
          iRequired += 2;
          if( auxBlob4 != null )
          {
            iRequired += auxBlob4.length;
          }
        }
        int iOffset = 0;
        byte [] bData = new byte [iRequired];
        // Version byte; on loading, a record whose first byte is not 2 is ignored.
        bData[ iOffset++ ] = 2;
        // Stored as one signed byte, so only -128..127 round-trips.
        bData[ iOffset++ ] = ( byte ) bestProgress;
        bData[ iOffset++ ] = ( byte ) ( flagSet ? 1 : 0 );
        for( int idx = 0; idx < 128; idx++ )
        {
          iOffset = writeShort( bData, iOffset, flagArray[ idx ] );
        }
        bData[ iOffset++ ] = auxMode;
        if( auxMode != -1 )
        {
          iOffset = writeBytes( bData, iOffset, auxBlob1 );
          iOffset = writeBytes( bData, iOffset, auxBlob2 );
          iOffset = writeBytes( bData, iOffset, auxBlob3 );
          iOffset = writeBytes( bData, iOffset, auxBlob4 );
        }
        // Only the first record is used: it is overwritten when present and added otherwise.
        if( reEnum.hasNextElement() )
        {
          rsStore.setRecord( reEnum.nextRecordId(), bData, 0, bData.length );
        }
        else
        {
          rsStore.addRecord( bData, 0, bData.length );
        }
      }
      else
      {
        // This stays true when no record exists and after a full read. It ends false only if
        // reading a record throws partway, since the catch below swallows the error.
        hasPendingSave = true;
        if( reEnum.hasNextElement() )
        {
          hasPendingSave = false;
          byte [] bData = rsStore.getRecord( reEnum.nextRecordId() );
          int iOffset = 0;
          int iVersion = bData[ iOffset++ ];
          if( iVersion == 2 )
          {
            bestProgress = ( byte ) bData[ iOffset++ ];
            flagSet = bData[ iOffset++ ] == 1;
            for( int idx = 0; idx < 128; idx++ )
            {
              flagArray[ idx ] = readShort( bData, iOffset );
              iOffset = iOffset + 2;
            }
            auxMode = bData[ iOffset++ ];
            if( auxMode != -1 )
            {
              auxBlob1 = readPrefixedBytes( bData, iOffset );
              // Skip the 2-byte prefix, then the blob itself; the last blob needs no skip.
              iOffset = iOffset + 2;
              if( auxBlob1 != null )
              {
                iOffset += auxBlob1.length;
              }
              auxBlob2 = readPrefixedBytes( bData, iOffset );
              iOffset = iOffset + 2;
              if( auxBlob2 != null )
              {
                iOffset += auxBlob2.length;
              }
              auxBlob3 = readPrefixedBytes( bData, iOffset );
              iOffset = iOffset + 2;
              if( auxBlob3 != null )
              {
                iOffset += auxBlob3.length;
              }
              auxBlob4 = readPrefixedBytes( bData, iOffset );
            }
          }
          hasPendingSave = true;
        }
      }
      reEnum.destroy();
    }
    catch( Exception eAny )
    {
    }
    // Closing sits outside the first try so it is attempted even after a failed read or write.
    try
    {
      if( rsStore != null )
      {
        rsStore.closeRecordStore();
      }
    }
    catch( Exception eAny )
    {
    }
  }

  private static void resetState()
  {
    resetTabs();
    currentLevel = 0;
    loadTiles();
    resetEntries();
  }

  private static byte[] packTables()
  {
    int iSize = 0;
    byte [] bTemp = new byte [256];
    // This first pass writes each object into a 256-byte scratch at offset 0 only to measure it,
    // so one object's state must fit in 256 bytes.
    for( int i = 0; i < entityCount2; i++ )
    {
      iSize += writeObjectState( entities[ i ], bTemp, 0 );
    }
    for( int i = 0; i < itemCount2; i++ )
    {
      iSize += writeObjectState( itemSprites[ i ], bTemp, 0 );
    }
    // With no entities or items this is an empty array.
    byte [] bData = new byte [iSize];
    int iOffset = 0;
    for( int i = 0; i < entityCount2; i++ )
    {
      iOffset += writeObjectState( entities[ i ], bData, iOffset );
    }
    for( int i = 0; i < itemCount2; i++ )
    {
      iOffset += writeObjectState( itemSprites[ i ], bData, iOffset );
    }

    return bData;
  }

  private static void unpackTables( byte [] bData )
  {
    if( bData == null )
    {
      return ;
    }
    int iOffset = 0;
    // Negate every entity's flag; entities found in the data flip it back, the rest are cleared below
    for( int i = 0; i < entityCount2; i++ )
    {
      ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] = ( byte ) -( ( byte [] ) entities[ i ][ 2 ] )[ 3 ];
    }
    while( iOffset < bData.length )
    {
      // Each entry is a 2-byte object id, one iActive byte, then data whose length executeScript
      // returns.
      int iTarget = readShort( bData, iOffset );
      iOffset = iOffset + 2;
      int iActive = bData[ iOffset++ ];
      boolean bFound = false;
      for( int i = 0; i < entityCount2; i++ )
      {
        if( ( ( short[] ) entities[ i ][ 3 ] )[ 3 ] == iTarget )
        {
          ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] = ( byte ) -( ( byte [] ) entities[ i ][ 2 ] )[ 3 ];
          iOffset += executeScript( entities[ i ], bData, iOffset );
          bFound = true;
          // Setting i to the count stops at the first match.
          i = entityCount2;
        }
      }
      if( !bFound )
      {
        for( int i = 0; i < itemCount2; i++ )
        {
          if( ( ( short[] ) itemSprites[ i ][ 3 ] )[ 3 ] == iTarget )
          {
            iOffset += executeScript( itemSprites[ i ], bData, iOffset );
            bFound = true;
            i = itemCount2;
          }
        }
      }
      if( !bFound )
      {
        // An id matching no entity or item still gets a throwaway object built from iActive, so
        // executeScript consumes its bytes and later entries stay aligned.
        iOffset += executeScript( createCommand( ( byte ) iActive, new int [ 10 ], 5 + 1, 0, 0, -1 ), bData, iOffset );
      }
    }
    // An entity negated above and never matched ends at 0. This relies on flags being non-negative
    // beforehand: a negative flag turns positive and survives, and an id listed twice flips back
    // to negative and is zeroed. Items take no part in this.
    for( int i = 0; i < entityCount2; i++ )
    {
      if( ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] < 0 )
      {
        ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] = 0;
      }
    }
  }

  private static byte[] buildTileBytes()
  {
    byte [] bData = new byte [ dataLength ];
    for( int i = 0; i < dataLength; i++ )
    {
      int iTile = tileTypeAtIndex( i );
      bData[ i ] = ( byte ) iTile;
    }

    return bData;
  }

  private static void applyTileTypes( byte [] bData )
  {
    for( int i = 0; i < bData.length; i++ )
    {
      int iTile = tileTypeAtIndex( i );
      // A tile now of type 6 or 7 whose saved value is 0 or 7 goes through markTileArea instead of
      // taking the saved value.
      if( ( iTile == 6 || iTile == 7 ) && ( bData[ i ] == 0 || bData[ i ] == 7 ) )
      {
        markTileArea( i, 12 );
      }
      else
      {
        setTileNibble( i, bData[ i ] );
      }
    }
  }

  private static byte[] packState()
  {
    // activeTab plus six item counts, one signed byte each.
    byte [] bData = new byte [ 6 + 1 ];
    int iOffset = 0;
    bData[ iOffset++ ] = ( byte ) activeTab;
    for( int i = 0; i < 6; i++ )
    {
      bData[ iOffset++ ] = ( byte ) itemCounts[ i ];
    }

    return bData;
  }

  private static void unpackState( byte [] bData )
  {
    if( bData == null )
    {
      return ;
    }
    int iOffset = 0;
    activeTab = bData[ iOffset++ ];
    for( int i = 0; i < 6; i++ )
    {
      itemCounts[ i ] = bData[ iOffset++ ];
    }
  }

  private static byte[] packSaveData()
  {
    int iExtra = 0;
    // One byte per cell of each non-null layer in the boss level's 5x5 grid. The write loop below
    // and unpackSaveData must walk the same layers.
    if( bossIndex >= 0 )
    {
      byte iLevel = entryIds[ bossIndex ];
      if( mapLayers[ iLevel ] != null )
      {
        for( int i = 0; i < 5 * 5; i++ )
        {
          if( mapLayers[ iLevel ][ i ] != null )
          {
            iExtra += mapLayers[ iLevel ][ i ].length;
          }
        }
      }
    }
    // The header is 27 bytes: a flag, three ints, a short, a flag, four shorts and three bytes.
    // Each of the 50 entries takes 12 bytes, and each boss-level cell takes one mask byte. With no
    // boss that is 627 bytes, and the writes below must fill exactly that.
    byte [] bData = new byte [ 16 + 4 + 2 + 2 + 2 + 1 + 50 * 12 + iExtra ];
    int iOffset = 0;
    bData[ iOffset++ ] = ( byte ) ( flagK ? 1 : 0 );
    iOffset = writeInt( bData, iOffset, fadeAlpha );
    iOffset = writeInt( bData, iOffset, fadeTarget2 );
    iOffset = writeInt( bData, iOffset, fadeStep );
    iOffset = writeShort( bData, iOffset, ( short ) cursorIndex );
    bData[ iOffset++ ] = ( byte ) ( canAttack ? 1 : 0 );
    iOffset = writeShort( bData, iOffset, ( activeObject == null ? 0 : ( ( short[] ) activeObject[ 3 ] )[ 3 ] ) );
    iOffset = writeShort( bData, iOffset, cursorX );
    iOffset = writeShort( bData, iOffset, cursorY2 );
    // Without a save, loadTimer is forced to -1 as a side effect, and unpackSaveData derives
    // hasSave from that sentinel.
    if( !hasSave )
    {
      loadTimer = -1;
    }
    iOffset = writeShort( bData, iOffset, ( short ) loadTimer );
    bData[ iOffset++ ] = ( byte ) entityCount;
    bData[ iOffset++ ] = ( byte ) bossIndex;
    bData[ iOffset++ ] = ( byte ) currentLevel;
    for( int i = 0; i < 50; i++ )
    {
      bData[ iOffset++ ] = ( byte ) entryIds[ i ];
      bData[ iOffset++ ] = ( byte ) exitIds[ i ];
      bData[ iOffset++ ] = ( byte ) dataArr[ i ];
      bData[ iOffset++ ] = ( byte ) entityType[ i ];
      iOffset = writeShort( bData, iOffset, entryParamA[ i ] );
      bData[ iOffset++ ] = ( byte ) entityGroups[ i ];
      iOffset = writeShort( bData, iOffset, entityIds[ i ] );
      bData[ iOffset++ ] = ( byte ) entryParamC[ i ];
      iOffset = writeShort( bData, iOffset, entryRanks[ i ] );
    }
    if( bossIndex >= 0 )
    {
      byte iLevel = entryIds[ bossIndex ];
      if( mapLayers[ iLevel ] != null )
      {
        for( int i = 0; i < 5 * 5; i++ )
        {
          if( mapLayers[ iLevel ][ i ] != null )
          {
            for( int j = 0; j < mapLayers[ iLevel ][ i ].length; j++ )
            {
              // Only whether a cell is -1 is kept; other cell values come from loadTiles when
              // reading.
              bData[ iOffset++ ] = ( byte ) ( mapLayers[ iLevel ][ i ][ j ]==-1?1:0 );
            }
          }
        }
      }
    }

    return bData;
  }

  private static void unpackSaveData( byte [] bData )
  {
    if( bData == null )
    {
      return ;
    }
    // Fields are read in the exact order packSaveData writes them; a change to one must be
    // mirrored in the other.
    int iOffset = 0;
    flagK = bData[ iOffset++ ] == 1;
    fadeAlpha = readInt( bData, iOffset );
    iOffset = iOffset + 4;
    fadeTarget2 = readInt( bData, iOffset );
    iOffset = iOffset + 4;
    fadeStep = readInt( bData, iOffset );
    iOffset = iOffset + 4;
    cursorIndex = ( short ) readShort( bData, iOffset );
    iOffset = iOffset + 2;
    // -1 drops saveData; any other index reloads its text.
    if( cursorIndex == -1 )
    {
      saveData = null;
    }
    else
    {
      loadText( ( int ) cursorIndex, -1, 64, false );
    }
    canAttack = bData[ iOffset++ ] == 1;
    int iTarget = ( short ) readShort( bData, iOffset );
    iOffset = iOffset + 2;
    cursorX = ( short ) readShort( bData, iOffset );
    iOffset = iOffset + 2;
    cursorY2 = ( short ) readShort( bData, iOffset );
    iOffset = iOffset + 2;
    loadTimer = ( short ) readShort( bData, iOffset );
    iOffset = iOffset + 2;
    hasSave = loadTimer!=-1;
    int idx = findTileIndex( iTarget );
    // If findTileIndex gives -1, activeObject is left null.
    activeObject = idx != -1 ? allObjects[ idx ] : null;
    entityCount = bData[ iOffset++ ];
    bossIndex = bData[ iOffset++ ];
    currentLevel = bData[ iOffset++ ];
    for( int i = 0; i < 50; i++ )
    {
      entryIds[ i ] = bData[ iOffset++ ];
      exitIds[ i ] = bData[ iOffset++ ];
      dataArr[ i ] = bData[ iOffset++ ];
      entityType[ i ] = bData[ iOffset++ ];
      entryParamA[ i ] = ( short ) readShort( bData, iOffset );
      iOffset = iOffset + 2;
      entityGroups[ i ] = bData[ iOffset++ ];
      entityIds[ i ] = ( short ) readShort( bData, iOffset );
      iOffset = iOffset + 2;
      entryParamC[ i ] = bData[ iOffset++ ];
      entryRanks[ i ] = ( short ) readShort( bData, iOffset );
      iOffset = iOffset + 2;
    }
    if( bossIndex >= 0 )
    {
      // loadTiles rebuilds the layers before the saved mask is applied. The non-null layers and
      // their lengths must match those at save time or every later byte is misread. Cells marked 0
      // keep the loaded value.
      loadTiles();
      byte iLevel = entryIds[ bossIndex ];
      if( mapLayers[ iLevel ] != null )
      {
        for( int i = 0; i < 5 * 5; i++ )
        {
          if( mapLayers[ iLevel ][ i ] != null )
          {
            for( int j = 0; j < mapLayers[ iLevel ][ i ].length; j++ )
            {
              if( bData[ iOffset ] == 1 )
              {
                mapLayers[ iLevel ][ i ][ j ] = -1;
              }
              iOffset++;
            }
          }
        }
      }
    }
  }

  private static short[] buildShadeTable( int radius, int dMin, int dMax )
  {
    // Only the top-left quadrant is stored, x and y running from -radius to -1, row by row.
    short [] sTable = new short [ radius * radius ];
    int i = 0;
    int iMinSq = dMin * dMin;
    int iMaxSq = dMax * dMax;
    for( int y = -radius; y < 0; y++ )
    {
      for( int x = -radius; x < 0; x++ )
      {
        int iDist = x * x + y * y;
        // Squared distances avoid a square root. Inside dMin alpha is 0, and up to dMax it ramps
        // from 0 to 13. Beyond dMax, 0xff shifted left 12 keeps only its low nibble in the short,
        // giving 0xF000. Example: radius 4, dMin 2, dMax 4 at x=y=-2 gives distance 8, and
        // 14*(8-4)/(16-4)=4 is stored as 0x4000.
        int iAlpha = ( iDist < iMinSq ? 0x00 : iDist < iMaxSq ? ( 14 * ( iDist - iMinSq ) / ( iMaxSq - iMinSq ) & 15 ) : 0xff );
        sTable[ i++ ] = ( short ) ( iAlpha << 12 );
      }
    }

    return sTable;
  }

  private static void initSnow()
  {
    particleBaseX = new int [10];
    particleBaseY = new int [10];
    particleTimer = new int [10];
    particleX = new int [200];
    particleY = new int [200];
    // At 4 per call, snow shows after 16 calls, when fadeLevel2 reaches 0x40.
    fadeTarget = 0x50;
    for( int i = 0; i < 10; i++ )
    {
      // Swarm sprites start outside the view and move into it when their frame counter first
      // wraps.
      particleBaseX[ i ] = -viewWidth;
      particleBaseY[ i ] = -viewHeight;
      particleTimer[ i ] = randomInt( 1 + 1 );
    }
    for( int i = 0; i < 200; i++ )
    {
      // x spans twice the view width because streaks drift left as they fall.
      particleX[ i ] = offsetX3 + randomInt( 2 * viewWidth );
      particleY[ i ] = offsetY3 + randomInt( viewHeight );
    }
  }

  private static void clearSnow( boolean bReset )
  {
    // Without bReset only the target drops, so updateFade fades out and frees the arrays itself.
    fadeTarget = 0;
    if( bReset )
    {
      fadeLevel2 = 0;
      particleBaseX = null;
      particleBaseY = null;
      particleTimer = null;
      particleX = null;
      particleY = null;
    }
  }

  private static void updateFade()
  {
    // Steps by 4 toward fadeTarget, clamped to land exactly on it.
    if( fadeLevel2 < fadeTarget )
    {
      fadeLevel2 += 0x04;
      if( fadeLevel2 > fadeTarget )
      {
        fadeLevel2 = fadeTarget;
      }
    }
    if( fadeLevel2 > fadeTarget )
    {
      fadeLevel2 -= 0x04;
      if( fadeLevel2 < fadeTarget )
      {
        fadeLevel2 = fadeTarget;
      }
      // Arrays are freed only once a fade out reaches 0. The return below then keeps drawSnow off
      // the nulled arrays.
      if( fadeLevel2 == 0 )
      {
        clearSnow( true );
      }
    }
    if( fadeLevel2 == 0 )
    {
      return ;
    }
    // iR2 becomes the top (alpha) byte of the ARGB value and iGB2 the low (blue) byte. Example:
    // fadeLevel2 0x50 gives alpha 80*255>>8 = 79 and blue 176*170>>8 = 116.
    int iR2 = ( ( fadeLevel2 * 0xff + ( 0x100 - fadeLevel2 ) * 0x00 ) >> 8 ) & 0xff;
    int iGB2 = ( ( fadeLevel2 * 0x00 + ( 0x100 - fadeLevel2 ) * 0xaa ) >> 8 ) & 0xff;

    DirectGraphics gDirGfx= DirectUtils.getDirectGraphics(screenGraphics2);
    gDirGfx.setARGBColor((iR2 << 24) | iGB2);
    screenGraphics2.fillRect( offsetX3, offsetY3, viewWidth, viewHeight );
    drawSnow();
  }

  private static void drawSnow()
  {
    if( fadeLevel2 < 0x40 )
    {
      return ;
    }
    screenGraphics2.setClip( offsetX3, offsetY3, viewWidth, viewHeight );
    DirectGraphics gDirGfx= DirectUtils.getDirectGraphics(screenGraphics2);
    gDirGfx.setARGBColor((95 << 24) | 0x8f8f8f);
    for( int i = 0; i < 200 / 2; i++ )
    {
      screenGraphics2.drawLine( particleX[ i ], particleY[ i ], particleX[ i ] - 1, particleY[ i ] + 3 );
    }
    gDirGfx.setARGBColor((95 << 24) | 0x727272);
    for( int i = 0; i < 200 / 2; i++ )
    {
      screenGraphics2.drawLine( particleX[ i ] - 1, particleY[ i ] + 3, particleX[ i ] - 2, particleY[ i ] + 6 );
    }
    gDirGfx.setARGBColor((65 << 24) | 0xa9a9a9);
    for( int i = 200 / 2; i < 200; i++ )
    {
      screenGraphics2.drawLine( particleX[ i ], particleY[ i ], particleX[ i ] - 2, particleY[ i ] + 6 );
    }
    gDirGfx.setARGBColor((95 << 24) | 0x969696);
    for( int i = 200 / 2; i < 200; i++ )
    {
      screenGraphics2.drawLine( particleX[ i ] - 2, particleY[ i ] + 6, particleX[ i ] - 4, particleY[ i ] + 0x0c );
    }
    // Streaks move only on frames they are drawn: 5 px left and 18 px down. One that passes x 0 or
    // the view bottom respawns within 16 px above the view top.
    for( int i = 0; i < 200; i++ )
    {
      particleX[ i ] -= 5;
      particleY[ i ] += 18;
      if( particleX[ i ] < 0 || particleY[ i ] > offsetY3 + viewHeight )
      {
        particleX[ i ] = offsetX3 + randomInt( 2 * viewWidth );
        particleY[ i ] = offsetY3 + randomInt( 16 ) - 16;
      }
    }
    // The clip is reset to the fixed 208x208 area, not to the previous clip.
    screenGraphics2.setClip( 0, 0, 208, 208 );
  }

  private static void drawSpriteSwarm()
  {
    if( fadeLevel2 < 0x40 )
    {
      return ;
    }
    screenGraphics2.setClip( offsetX3, offsetY3, viewWidth, viewHeight );
    setCursorX( spriteSheets[ 26 ], 1 );
    for( int i = 0; i < 10; i++ )
    {
      int iX = particleBaseX[ i ];
      int iY = particleBaseY[ i ];
      int iZ = particleTimer[ i ];
      // Camera coordinates are 8-bit fixed point and tiles are 16 px, giving a row-major tile
      // index. Sprites over type 3 tiles are skipped but still animate.
      int iMapX = ( iX - offsetX3 - ( ( ( ( int[] ) cameraObject[ 0 ] )[ 0 ] ) >> 8 ) >> 4 ) + ( ( ( iY - offsetY3 - ( ( ( ( int[] ) cameraObject[ 0 ] )[ 1 ] ) >> 8 ) >> 4 ) * mapWidth2 ) );
      if( tileTypeAtIndex( iMapX ) != 3 )
      {
        drawSpriteCell( spriteSheets[ 26 ], screenGraphics2, 0, iZ, iX, iY, 0 );
      }
      iZ++;
      if( iZ == 2 )
      {
        particleBaseX[ i ] = offsetX3 + randomInt( viewWidth );
        particleBaseY[ i ] = offsetY3 + randomInt( viewHeight );
        iZ = 0;
      }
      particleTimer[ i ] = iZ;
    }
    setCursorX( spriteSheets[ 26 ], 0 );
    screenGraphics2.setClip( 0, 0, 208, 208 );
  }

  private static void clearSparkles()
  {
    fxTimer = 0;
    fxState = 0;
    particleX2 = null;
    particleY2 = null;
    particleChar = null;
    particleAge = null;
  }

  private static void initSparkles()
  {
    // 21 slots; the loop fills only the first 20.
    particleX2 = new int [ 20 + 1 ];
    particleY2 = new int [ 20 + 1 ];
    particleChar = new int [ 20 + 1 ];
    particleAge = new int [ 20 + 1 ];
    int iSpread = 0;
    for( int i = 0; i < 20; i++ )
    {
      // One random angle within each of 20 sectors of 18 degrees, so the ring has no large gaps.
      int iAngle = iSpread + randomInt( 360 / 20 );
      iSpread += 360 / 20;
      // Positions are 8-bit fixed point. (cosFixed*50)/256 is the whole-pixel offset on the ring,
      // plus randomInt(30) minus 15 px of jitter.
      particleX2[ i ] = centerX + ( ( ( cosFixed( iAngle ) * 50 ) / ( 1 << 8 ) ) << 8 ) + ( ( randomInt( ( 50 * 3 ) / 5 ) - ( ( 50 * 3 ) / 10 ) ) << 8 );
      particleY2[ i ] = centerY + ( ( ( sinFixed( iAngle ) * 50 ) / ( 1 << 8 ) ) << 8 ) + ( ( randomInt( ( 50 * 3 ) / 5 ) - ( ( 50 * 3 ) / 10 ) ) << 8 );
    }
    // Shuffle the positions by random pair swaps
    for( int i = 0; i < 15; i++ )
    {
      int iPos1 = randomInt( 20 );
      int iPos2 = randomInt( 20 );
      if( iPos1 != iPos2 )
      {
        int iSwap = particleX2[ iPos1 ];
        particleX2[ iPos1 ] = particleX2[ iPos2 ];
        particleX2[ iPos2 ] = iSwap;
        iSwap = particleY2[ iPos1 ];
        particleY2[ iPos1 ] = particleY2[ iPos2 ];
        particleY2[ iPos2 ] = iSwap;
      }
    }
    fxState = 1;
  }
}
