package org.solbevo.upnp.ui;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;

/**
 * Abstract implementation of a cell label provider with common helper methods.
 */
public abstract class AbstractUPnPContentLabelProvider extends CellLabelProvider {
	
	/**
	 * Every provider creates its own Image instances, which hold native resources until dispose();
	 * any image field added here needs a matching dispose call.
	 */
	private final Image iconObjectContainer = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/folder.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectContainerAlbum = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/album.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectContainerAlbumMusicAlbum = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/albumMusic.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectContainerAlbumPhotoAlbum = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/albumPhoto.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectContainerGenreMusicGenre = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/genreMusic.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectContainerPlayList = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/containerPlayList.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectContainerMusic = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/container_music.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectItem = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/item.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectItemAudioItem = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/itemAudio.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	private final Image iconObjectItemImageItem = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/itemImage.png").createImage(false);//$NON-NLS-1$ //$NON-NLS-2$

	private final Image iconInfo = UIUtil.imageDescriptorFromPlugin(
			"org.solbevo.upnp", "/icons/information.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
	
	
	@Override
	public final void update(ViewerCell cell) {
		int columnIndex = cell.getColumnIndex();
		TableItem rowItem = (TableItem) cell.getItem();
		// Row index is the item's 0-based position in its table, and size is the table's total row
		// count.
		int rowIndex = rowItem.getParent().indexOf(rowItem);
		int size = rowItem.getParent().getItemCount();
		update(cell, size, rowItem, rowIndex, columnIndex);
	}
	
	/**
	 * Hook for subclasses; the image is set before the text, and both come from the abstract
	 * column methods.
	 */
	protected void update(ViewerCell cell, int numberOfRows, TableItem item, int row,  int column) {
		Object element = cell.getElement();
		cell.setImage(getColumnImage(element, column, row, numberOfRows));
		cell.setText(getColumnText(element, column, row, numberOfRows));		
	}
	
	public String getToolTipText(Object element) {
		// The element must be an IUPnPObject, otherwise the cast throws ClassCastException.
		IUPnPObject entity = (IUPnPObject) element;
		return entity.getTitle();
	}
	
	public boolean useNativeToolTip(Object object) {
		return true;
	}
	
	/**
	 * Returns the info icon image
	 * 
	 * @return the "info" icon image
	 */
	protected Image getInfoIconImage() {
		return iconInfo;
	}
	
	
	/**
	 * Returns the icon image for a UPnPObject.
	 * 
	 * @param element the upnp object
	 * @return the icon image or null if the UPnPObject does not have an image.
	 */
	protected Image getUPnPItemImage(Object element) {
		// Order matters: a more specific class prefix must be tested before its parent, because
		// "object.container.album" is also a prefix of the photo and music album classes.
		if (element instanceof IUPnPContainer) {
			IUPnPContainer container = (IUPnPContainer) element;
			if (container.getUPnPCLass().startsWith(
					"object.container.album.photoAlbum")) { //$NON-NLS-1$
				return iconObjectContainerAlbumPhotoAlbum;
			} else if (container.getUPnPCLass().startsWith(
					"object.container.album.musicAlbum")) { //$NON-NLS-1$
				return iconObjectContainerAlbumMusicAlbum;
			} else if (container.getUPnPCLass().startsWith(
					"object.container.album")) { //$NON-NLS-1$
				return iconObjectContainerAlbum;
			} else if (container.getUPnPCLass().startsWith(
					"object.container.musicContainer")) { //$NON-NLS-1$
				// Music containers and music artists share the same icon.
				return iconObjectContainerMusic;
			} else if (container.getUPnPCLass().startsWith(
					"object.container.person.musicArtist")) { //$NON-NLS-1$
				return iconObjectContainerMusic;
			} else if (container.getUPnPCLass().startsWith(
					"object.container.genre.musicGenre")) { //$NON-NLS-1$
				return iconObjectContainerGenreMusicGenre;
			} else if (container.getUPnPCLass().startsWith(
					"object.container.playlistContainer")) { //$NON-NLS-1$
				return iconObjectContainerPlayList;
			} else {
				return iconObjectContainer;
			}
		} else if (element instanceof IUPnPItem) {
			IUPnPItem item = (IUPnPItem) element;
			if (item.getUPnPCLass().startsWith("object.item.audioItem")) { //$NON-NLS-1$
				return iconObjectItemAudioItem;
			} else if (item.getUPnPCLass().startsWith("object.item.imageItem")) { //$NON-NLS-1$
				return iconObjectItemImageItem;
			} else  {
				return iconObjectItem;
			}
		}
		// Objects that are neither containers nor items get no image.
		return null;
	}
	
	
	/**
	 * Returns the column image.
	 * 
	 * @param element the element/row that is displayed
	 * @param columnIndex the 0-based column number of the column in the row
	 * @param rowIndex the 0-based row number
	 * @param numberOfRows the total number of rows
	 * @return the image.
	 */
	protected abstract Image getColumnImage(Object element, int columnIndex, int rowIndex, int numberOfRows);

	/**
	 * Returns the column text.
	 * 
	 * @param element the element/row that is displayed
	 * @param columnIndex the 0-based column number of the column in the row
	 * @param rowIndex the 0-based row number
	 * @param numberOfRows the total number of rows
	 * @return the text.
	 */
	protected abstract String getColumnText(Object element, int columnIndex, int rowIndex, int numberOfRows); 
	

	@Override
	public void dispose() {
		// These images belong only to this provider, so they are released here; after dispose()
		// the provider must not render cells again.
		iconObjectContainer.dispose();
		iconObjectContainerAlbum.dispose();
		iconObjectContainerAlbumMusicAlbum.dispose();
		iconObjectContainerAlbumPhotoAlbum.dispose();
		iconObjectContainerGenreMusicGenre.dispose();
		iconObjectContainerPlayList.dispose();
		iconObjectContainerMusic.dispose();
		iconObjectItem.dispose();
		iconObjectItemAudioItem.dispose();
		iconObjectItemImageItem.dispose();
	
		iconInfo.dispose();
		super.dispose();
	}
	
	
	/**
	 * Creates the detailed description of a track for a tool-tip.
	 * 
	 * @param index the index 0-based index
	 * @param size the number of elements
	 * @param item the track
	 * @return the description
	 */
	public static String createItemTooltipText(int index, int size, IUPnPObject item) {
		StringBuffer buffer = new StringBuffer();
		// The index is 0-based but shown 1-based: index 4 of 12 gives "5/12: ".
		String txtIndexOf = Integer.toString(index + 1) + "/" + Integer.toString(size) + ": "; //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append(txtIndexOf);
		buffer.append(item.getTitle());
		if (item instanceof IUPnPMusicTrack) {
			IUPnPMusicTrack track = (IUPnPMusicTrack) item;
			String albums = UPnPUtil.arrayToString(track.getAlbums());
			// When arrayToString returns null, the album line is omitted; the same holds for
			// artists below.
			if (albums != null) {
				buffer.append("\n   ");  //$NON-NLS-1$
				buffer.append(albums);
			}
			String artists = UPnPUtil.arrayToString(track.getArtists());
			if (artists != null) {
				buffer.append("\n   ");   //$NON-NLS-1$
				buffer.append(artists);
			}
		}
		return buffer.toString();
	}

	
	/**
	 * Returns the number of characters required for the "track number" text.
	 * 
	 * @param noOfRows the number of rows
	 * @param rowValue the highest track number of the rows (or <= 0)
	 * @return the number of characters required
	 */
	protected static int determineRequiredTrackNumberCharacter(int noOfRows, int rowValue) {
		// Width comes from the larger of the row count and the highest track number: 12 rows with
		// track 105 gives floor(log10 105 + 1) = 3; 9 gives 1.
		int maxValue = Math.max(noOfRows, rowValue);
		// Values below 1 would make log10 return -Infinity or NaN, so at least one character is
		// returned.
		if (maxValue < 1) {
			return 1;
		}
		return (int) (Math.log10(maxValue) + 1);
	}

}
