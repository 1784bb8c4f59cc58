/*
 * Shows a modal dialog with the title and properties of one UPnP object: an image area at the top
 * and a vertically scrolling two-column grid of name/value rows below it. For music tracks, albums
 * and image items the top image starts as a bundled placeholder and is swapped in place when an
 * ImageLoaderThread, fed through LoaderWrapper, hands back the loaded image, after which the shell
 * is repacked. Every Image the dialog creates is recorded in listImages, and all of them are
 * disposed when the dialog closes.
 */
package org.solbevo.upnp.ui.internal;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.upnp.classes.IUPnPImageItem;
import org.solbevo.upnp.classes.IUPnPMusicAlbum;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.impl.AbstractResource;
import org.solbevo.upnp.ui.DeviceInfoDialog;
import org.solbevo.upnp.ui.IImageOwner;
import org.solbevo.upnp.ui.UIUtil;

class UIUPnPObjectInfoDialog extends Dialog {

	private final IUPnPObject scope;
	/**
	 * Shared by all dialogs to format Date values as year-month-day hour:minute.
	 */
	private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Connects the image loader to one label: it supplies the URL and display to load for and
	 * receives the result.
	 */
	private class LoaderWrapper implements IImageOwner {

		private final Label label;
		private final Display display;
		private final URL url;
		
		public LoaderWrapper(Label labelOwner, URL url) {
			this.label = labelOwner;
			this.url = url;
			this.display = labelOwner.getShell().getDisplay();
		}
		
		public Display getDisplay() {
			return this.display;
		}

		public URL getImageURL() {
			return this.url;
		}

		/**
		 * A failed load leaves the placeholder in the label.
		 */
		public void notifyLoadingFailed() {
		}

		public void setLoadedImage(Image image) {
			// The placeholder stays tracked until the loaded image replaces it in the label.
			if (image == null) return;
			
			// Fits the image within 256 by 256 pixels; it is tracked before the label check so it
			// is still disposed at close if the label is already gone.
			image = UIUtil.createScaledDownImageIfNeccessary(image, 256, 256, true); 

			synchronized (UIUPnPObjectInfoDialog.this.listImages) {
				UIUPnPObjectInfoDialog.this.listImages.add(image);
			}
			if (this.label.isDisposed()) return;
			Image previous = this.label.getImage();
			this.label.setImage(image);
			// The old image is disposed only if it was found and removed from listImages, so an
			// untracked image is left alone and none is disposed twice.
			if (previous != null && previous != image) {
				synchronized (UIUPnPObjectInfoDialog.this.listImages) {
					if (UIUPnPObjectInfoDialog.this.listImages.remove(previous)) previous.dispose();
				}
			}

			Shell shell = getShell();
			if (shell.isDisposed()) return;
			// Resizes the shell to its new preferred size for the larger image and lays out the
			// content root again so the property area moves below it.
			shell.pack(true);
			UIUPnPObjectInfoDialog.this.dialogContentRoot.layout();
		}
		
	}
	
	/**
	 * Every Image created by this dialog, kept here until disposeExistingImages releases it at
	 * close.
	 */
	private final ArrayList<Image> listImages = new ArrayList<Image>();
	/**
	 * Set by createDialogArea and cleared by close; stays null when the object has no properties.
	 */
	private Composite dialogContentRoot = null;
	
	public UIUPnPObjectInfoDialog(Shell parentShell, IUPnPObject scope) {
		super(parentShell);
		this.scope = scope;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (this.scope.getTitle() != null) {
			newShell.setText(this.scope.getTitle());
		}
	}

	public void create() {
		super.create();
		// The shell is made at least 250 by 100 and never taller than the parent; for example a
		// preferred 200 by 900 under a 700-pixel-high parent becomes 250 by 700.
		Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		if (size.x < 250) size.x = 250;
		if (size.y < 100) size.y = 100;
		if (getParentShell() != null) {
			if (size.y > getParentShell().getSize().y) {
				size.y = getParentShell().getSize().y;
			}
		}
		getShell().setSize(size);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		
		// let the button group fill the whole dialog width
		((GridData)parent.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData)parent.getLayoutData()).grabExcessHorizontalSpace = true;
		
		// separator on the left side taking the free horizontal space
		((GridLayout)parent.getLayout()).numColumns++;
		Label left = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.grabExcessHorizontalSpace = true;
		left.setLayoutData(data);
		
		// create OK button, centered in its cell
        Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        ((GridData)button.getLayoutData()).horizontalAlignment = SWT.CENTER;
	}
	
	protected Control createDialogArea(Composite parent) {

		Collection<IUPnPProperty> listProperties = this.scope.getProperties();
		// With no properties no content is built, dialogContentRoot stays null and no image is
		// loaded.
		if (listProperties == null || listProperties.isEmpty()) return null;
		
		this.dialogContentRoot = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		this.dialogContentRoot.setLayout(gridLayout);
		this.dialogContentRoot.setLayoutData(new GridData(GridData.FILL_BOTH));	

		Composite containerAlbumArt = new Composite(this.dialogContentRoot, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 10;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 10;
		containerAlbumArt.setLayout(gridLayout);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.verticalAlignment = SWT.BEGINNING;
		containerAlbumArt.setLayoutData(gridData);

		// Only this area grabs extra height, so when the shell is capped to the parent height the
		// property rows scroll while the image stays in place; setMinSize at the end makes the
		// scrollbar appear once the rows are taller than the area.
		final ScrolledComposite scrollAreaProperties = new ScrolledComposite(this.dialogContentRoot, SWT.V_SCROLL);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.END;
		gridData.verticalIndent = 10;
		scrollAreaProperties.setLayoutData(gridData);
		scrollAreaProperties.setExpandHorizontal(true);
		scrollAreaProperties.setExpandVertical(true);
		
		Composite container = new Composite(scrollAreaProperties, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 10;
		gridLayout.verticalSpacing = 2;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 10;
		container.setLayout(gridLayout);

		scrollAreaProperties.setContent(container);
		
		
		// Only these three object types get an image; albums use their first album art URI, image
		// items their first resource unless it needs activation, and null shows just the
		// placeholder.
		if (this.scope instanceof IUPnPMusicTrack) {
			handleAlbumArt(((IUPnPMusicTrack)this.scope).getAlbumArtURI(), containerAlbumArt);
		} else if (this.scope instanceof IUPnPMusicAlbum) {
			URI[] arrUriAlbumArt = ((IUPnPMusicAlbum)this.scope).getAlbumArtURIs();
			if (arrUriAlbumArt != null && arrUriAlbumArt.length > 0) {
				handleAlbumArt(arrUriAlbumArt[0], containerAlbumArt);
			} else {
				handleAlbumArt(null, containerAlbumArt);
			}
		} else if (this.scope instanceof IUPnPImageItem) {
			IUPnPResource[] arrResources = ((IUPnPImageItem)this.scope).getResources();
			if (arrResources != null && arrResources.length > 0 && ! arrResources[0].getURISource().needsActivation()) {
				handleAlbumArt(arrResources[0].getURISource().getURI(), containerAlbumArt);
			} else {
				handleAlbumArt(null, containerAlbumArt);
			}
		}
		
		IUPnPResource[] resources = this.scope.getResources();
		
		for (IUPnPProperty property : listProperties) {
			
			// Properties without a label are not shown at all.
			if (property.getLabel() == null || property.getLabel().length() < 1) continue;
			
			createNameValueLabels(container, property.getValueType(), property.getLabel(), property.getValues());
			
		}

		// Each resource row shows the resource's own property values followed by its URI;
		// appending the URI puts it in the URI group of groupValuesByType, so it is drawn as a
		// link.
		for (int i = 0; i < resources.length; i++) {
			@SuppressWarnings("unchecked")
			final IUPnPProperty resourceProperty = ((AbstractResource)resources[i]).toUPnPProperty();
			if (resourceProperty != null) {
				Object[] propValues = resourceProperty.getValues();
				URI uri = resources[i].getURISource().getURI();
				Object[] allValues = Arrays.copyOf(propValues, propValues.length + 1, Object[].class);
				allValues[propValues.length] = uri;
				createNameValueLabels(container, URI.class, resourceProperty.getLabel(), allValues);
			}
		}

		scrollAreaProperties.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		return this.dialogContentRoot;
	}

	private void createNameValueLabels(final Composite container, final Class<?> propertyType, final String name, final Object... values) {
		// Example: values "a", "b" and a URI give a String group and a URI group, so the name
		// label spans two rows, "a" and "b" share one label on separate lines and the URI becomes
		// a link; group order follows HashMap iteration.
		final Map<Class, Object[]> map = groupValuesByType(values);
		Label label = new Label(container, SWT.CENTER);
		label.setText(name + ":");
		label.setLayoutData(createLabelGridData(map.size()));
		for (final Entry<Class, Object[]> entry : map.entrySet()) {
			if (URL.class.isAssignableFrom(entry.getKey())) {
				label = new Label(container, SWT.WRAP | SWT.BEGINNING);
				// Only the first URL of the group is shown, as an image that is tracked for
				// disposal at close.
				Image image = ImageDescriptor.createFromURL((URL) entry.getValue()[0]).createImage(false);
				if (image  != null) {
					label.setImage(image);
					this.listImages.add(image);
				}
				label.setLayoutData(createValueGridData());
			} else if (URI.class.isAssignableFrom(entry.getKey())) {
				final StyledText link = new StyledText(container, SWT.SINGLE | SWT.READ_ONLY | SWT.WRAP);
				link.setEditable(false);
				link.setBackground(container.getBackground());
				link.setCaret(null);
				StyleRange style = new StyleRange();
				style.underline = true;
				style.underlineStyle = SWT.UNDERLINE_LINK;
				link.setLayoutData(createValueGridData());
							
				try {
					String linkUrl = ((URI)entry.getValue()[0]).toURL().toExternalForm();
					
					final String linkText;
					// Only the first URI of the group is shown; a URL longer than 50 characters is
					// cut to its first 50 plus three dots, so a 70-character URL shows 53
					// characters, while a click still uses the full URL.
					if (linkUrl.length() > 50) {
						linkText = linkUrl.substring(0, 50).concat("...");
					} else {
						linkText = linkUrl;
					}
					
					link.setText(linkText);
					int[] ranges = new int[] {0, linkText.length()};
					StyleRange[] rangesStyles = new StyleRange[] {style};
					link.setStyleRanges(ranges, rangesStyles);
					link.addMouseListener(new MouseAdapter() {
						public void mouseDown(MouseEvent e) {
							try {
								// Only http and https links are passed to the system launcher;
								// other schemes look like links but do nothing when clicked.
								if (linkUrl.startsWith("http://") || linkUrl.startsWith("https://")) {
									Program.launch(linkUrl);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				label = new Label(container, SWT.WRAP | SWT.BEGINNING);
				label.setText(convertValues(entry.getValue()));
				label.setLayoutData(createValueGridData());
			}
		}
	}

	/**
	 * Splits values into URL, URI and all other values, keyed by URL.class, URI.class and
	 * String.class; null values land in the String group because isInstance is false for null, and
	 * order within each group is kept.
	 */
	private Map<Class, Object[]> groupValuesByType(final Object[] values) {
		Map<Class, Object[]> map = new HashMap<Class, Object[]>();
		for (Object v : values) {
			if (URL.class.isInstance(v)) {
				addToMap(map, URL.class, v);
			} else if (URI.class.isInstance(v)) {
				addToMap(map, URI.class, v);
			} else {
				addToMap(map, String.class, v);
			}
		}
		return map;
	}

	/**
	 * Each addition copies the group array one element longer, keeping values in arrival order.
	 */
	private void addToMap(final Map<Class, Object[]> map, final Class clazzKey, final Object value) {
		Object[] currentValues = map.get(clazzKey);
		if (currentValues == null) {
			map.put(clazzKey, new Object[] {value});
		} else {
			Object[] newValues = Arrays.copyOf(currentValues, currentValues.length + 1);
			newValues[currentValues.length] = value;
			map.put(clazzKey, newValues);
		}
	}

	private void handleAlbumArt(final URI uriAlbumArt, final Composite container) {
		// The placeholder is tracked before anything can fail, so it is disposed at close even
		// when the label or loader setup throws.
		Image imageDefault = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/FolderPicturesInfoDialogDefaultImage.png").createImage(true);
		synchronized (this.listImages) {
			this.listImages.add(imageDefault);
		}
		try {
			Label label = new Label(container, SWT.CENTER);
			GridData gridDataValue = new GridData();
			gridDataValue.horizontalSpan = 2;
			gridDataValue.grabExcessHorizontalSpace = false;
			gridDataValue.horizontalAlignment = GridData.CENTER;
			gridDataValue.grabExcessVerticalSpace = false;
			gridDataValue.verticalAlignment = SWT.BEGINNING;
			label.setLayoutData(gridDataValue);
			label.setImage(imageDefault);
			// With no URI only the placeholder is shown and no loader thread starts.
			if (uriAlbumArt == null) return;
			URL url = uriAlbumArt.toURL();
			ImageLoaderThread loader = new ImageLoaderThread(new LoaderWrapper(label, url));
			loader.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the text of each value with line breaks, skipping null and empty texts; for example
	 * "a" and "b" give "a", a line break, then "b".
	 */
	private String convertValues(Object[] values) {
		if (values == null) return "";
		StringBuffer buffer = new StringBuffer();
		String s;
		for (int i = 0; i < values.length; i++) {
			s = valueToString(values[i]);
			if (s == null || s.length() < 1) continue;
			buffer.append(s);
			if (i < values.length - 1) {
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}
	
	private String valueToString(Object value) {
		if (value == null) return null;
		String stringValue = null;
		if (value instanceof String) {
			stringValue = (String)value;
		} else if (value instanceof Date) {
			stringValue = DATEFORMAT.format((Date)value);
		} else {
			stringValue = value.toString();
		}
		if (stringValue == null) return null;
		// Doubles each ampersand so the label shows it literally rather than as a mnemonic marker,
		// then wraps the text with a width of 72.
		return DeviceInfoDialog.convertIntoWrappedText(stringValue.replace("&", "&&"), 72);
	}

	/**
	 * Name cell: right-aligned, top-aligned and spanning one row per value group so all its value
	 * cells line up beside it.
	 */
	private static GridData createLabelGridData(int rowSpan) {
		GridData gridDataLabel = new GridData();
		gridDataLabel.horizontalSpan = 1;
		gridDataLabel.grabExcessHorizontalSpace = false;
		gridDataLabel.horizontalAlignment = GridData.END;
		gridDataLabel.grabExcessVerticalSpace = false;
		gridDataLabel.verticalAlignment = SWT.BEGINNING;
		gridDataLabel.verticalSpan = rowSpan;
		return gridDataLabel;
	}

	private static GridData createValueGridData() {
		GridData gridDataValue = new GridData();
		gridDataValue.horizontalSpan = 1;
		gridDataValue.grabExcessHorizontalSpace = false;
		gridDataValue.horizontalAlignment = SWT.FILL;
		gridDataValue.grabExcessVerticalSpace = false;
		gridDataValue.verticalAlignment = SWT.BEGINNING;
		return gridDataValue;
	}

	public boolean close() {
		// Images are released before the shell goes away; the content root reference is dropped
		// because its widgets go with the shell.
		disposeExistingImages();
		this.dialogContentRoot = null;
		return super.close();
	}

	private void disposeExistingImages() {
		synchronized (this.listImages) {
			for (int i = 0; i < this.listImages.size(); i++) {
				this.listImages.get(i).dispose();
			}
			this.listImages.clear();
		}
	}

}
