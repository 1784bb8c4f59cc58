/*
 * Supplies the user-visible texts of the UPnP client as plain static String fields that other
 * classes read directly, for example Messages.ExportDialog_DialogTitle. The static initializer at
 * the end hands the class to Eclipse NLS. NLS loads the properties bundle named by BUNDLE_NAME
 * and, by reflection, copies each key's value into the public static field of the same name. That
 * initializer runs when the class is first initialized, and reading any field triggers this, so
 * callers see loaded values rather than null. Banner comments group the fields by the class that
 * uses them; the grouping has no effect at run time.
 */
package org.solbevo.upnp;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so that NLS.initializeMessages can treat it as a message class; nothing here is ever
 * instantiated. Each field must stay public, static and non-final, because NLS assigns it by
 * reflection. Its name must match a key in the properties files exactly, case included. A field
 * with no matching key is not left null: NLS sets it to a missing-message placeholder, so a
 * mismatch shows as odd text in the UI instead of an exception. Adding a text therefore means
 * adding both a field here and a key in Messages.properties.
 */
public class Messages extends NLS {
	
	/**
	 * Base name of the resource bundle, resolved on the class path. It points to
	 * org/solbevo/upnp/Messages.properties beside this class, and to locale variants such as
	 * Messages_de.properties, which NLS picks for the default locale. Moving the class or the
	 * properties files means updating this string. The NON-NLS marker only tells Eclipse's
	 * externalized-string check that this literal is not meant for translation.
	 */
	private static final String BUNDLE_NAME = "org.solbevo.upnp.Messages"; //$NON-NLS-1$
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// AbstractMediaServerController
	public static String AbstractMediaServerController_ButtonHomeTooltip;
	/**
	 * Texts for the media server controller. The prefix before the underscore is part of the
	 * properties key, not just a label, so renaming a field or its prefix means renaming the key
	 * in every locale file too.
	 */
	public static String AbstractMediaServerController_ButtonProfile_Tooltip;
	public static String AbstractMediaServerController_ReloadContentAfterServerSideChange;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// AbstractUIItemPlayer
	public static String AbstractUIItemPlayer_ButtonEjectTooltip;
	/**
	 * One tooltip per player transport control, from eject to stop. Each control reads its own
	 * key, so a locale file that leaves one out shows the NLS placeholder only on that button.
	 */
	public static String AbstractUIItemPlayer_ButtonNextTooltip;
	public static String AbstractUIItemPlayer_ButtonPauseTooltip;
	public static String AbstractUIItemPlayer_ButtonPlayTooltip;
	public static String AbstractUIItemPlayer_ButtonPreviousTooltip;
	public static String AbstractUIItemPlayer_ButtonRandomizeTooltip;
	public static String AbstractUIItemPlayer_ButtonRepeatTooltip;
	public static String AbstractUIItemPlayer_ButtonStopTooltip;
	/**
	 * Context menu entries of the player list; the three play variants are separate keys so each
	 * can be worded independently.
	 */
	public static String AbstractUIItemPlayer_MenuItemPlayFirstText;
	public static String AbstractUIItemPlayer_MenuItemPlaySelectedText;
	public static String AbstractUIItemPlayer_MenuItemSendPlayCommandText;
	/**
	 * Labels of the player's metadata panel, one per shown attribute.
	 */
	public static String AbstractUIItemPlayer_PanelMetadataLabelAlbums;
	public static String AbstractUIItemPlayer_PanelMetadataLabelArtists;
	public static String AbstractUIItemPlayer_PanelMetadataLabelGenres;
	public static String AbstractUIItemPlayer_PanelMetadataLabelTime;
	public static String AbstractUIItemPlayer_PanelMetadataLabelTitle;
	public static String AbstractUIItemPlayer_PanelMetadataLabelTrack;
	/**
	 * Two panel titles, a default and a value variant; this class only holds their loaded text and
	 * does no formatting or substitution of its own.
	 */
	public static String AbstractUIItemPlayer_PlayerPanelTitleDefault;
	public static String AbstractUIItemPlayer_PlayerPanelTitleValue;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// AbstractUIMediaServer
	public static String AbstractUIMediaServer_ButtonDeviceLocalComputerTooltip;
	/**
	 * Tooltips, search field hint and link text for the media server panel.
	 */
	public static String AbstractUIMediaServer_ButtonSearchTooltip;
	public static String AbstractUIMediaServer_ButtonSortModeTooltip;
	public static String AbstractUIMediaServer_ButtonViewModeTooltip;
	public static String AbstractUIMediaServer_FieldSearchMessage;
	public static String AbstractUIMediaServer_FieldSearchTooltip;
	public static String AbstractUIMediaServer_LinkTextDefault;
	public static String AbstractUIMediaServer_MenuItemViewModeText;
	public static String AbstractUIMediaServer_ServerPanelTitle;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// DeviceInfoDialog
	public static String DeviceInfoDialog_LabelDescriptionText;
	/**
	 * Field labels of the device information dialog, one per shown device property.
	 */
	public static String DeviceInfoDialog_LabelDeviceAddressText;
	public static String DeviceInfoDialog_LabelDeviceText;
	public static String DeviceInfoDialog_LabelFirmwareText;
	public static String DeviceInfoDialog_LabelManufacturerHomepageText;
	public static String DeviceInfoDialog_LabelManufacturerText;
	public static String DeviceInfoDialog_LabelModelNameText;
	public static String DeviceInfoDialog_LabelModelUrlText;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ExportDialog
	public static String ExportDialog_ButtonCreateM3U;
	/**
	 * Export option labels; each is a separate key, so the options can be reordered in the dialog
	 * without touching the properties files.
	 */
	public static String ExportDialog_ButtonConvertFlac2Mp3;
	public static String ExportDialog_ButtonRestoreDirStructureText;
	public static String ExportDialog_ButtonRandomExportOrder;
	public static String ExportDialog_DialogTitle;
	public static String ExportDialog_DirectoryDialogMessage;
	public static String ExportDialog_LabelExportText;
	/**
	 * The export problem message is split over four keys (1a, 1b, 2a, 2b) rather than held in one,
	 * so every locale file needs all four, and the final wording depends on how the callers join
	 * them.
	 */
	public static String ExportDialog_MessageBoxProblemMessagePart1a;
	public static String ExportDialog_MessageBoxProblemMessagePart1b;
	public static String ExportDialog_MessageBoxProblemMessagePart2a;
	public static String ExportDialog_MessageBoxProblemMessagePart2b;
	public static String ExportDialog_MessageBoxProblemTitle;
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ExportUtil
	public static String ExportUtil_ProgressMonitorTaskName1;
	/**
	 * Progress monitor task names used during export; two keys, so the stages can be labelled
	 * differently.
	 */
	public static String ExportUtil_ProgressMonitorTaskName2;
	public static String ExportUtil_DirectoryStructure_Album;
	public static String ExportUtil_DirectoryStructure_Artist;
	public static String ExportUtil_DirectoryStructure_Artist_Album;
    /**
     * Display names of the directory layouts offered for export, None included. The mixed space
     * and tab indentation here has no effect on NLS.
     */
    public static String ExportUtil_DirectoryStructure_Genre;
    public static String ExportUtil_DirectoryStructure_None;
    
	/**
	 * Export error text for a full target disk.
	 */
	public static String ExportUtil_DiskFull;
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// SearchDialog
	public static String SearchDialog_ClientBasedSearchWarning;
	/**
	 * Search dialog title, table column headers and the warning text for client-based search.
	 */
	public static String SearchDialog_DialogTitle;
	public static String SearchDialog_TableColumnExpressionText;
	public static String SearchDialog_TableColumnRemoveText;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// TransferMediaServerSelectionToPlayerListThread
	public static String TransferMediaServerSelectionToPlayerListThread_NotAllItemsAdded;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIHeader
	public static String UIHeader_PanelTitleName;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIItemPlayer
	public static String UIItemPlayer_MessageDialogErrorText;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIMediaConnector
	public static String UIMediaConnector_ButtonAddToPlaylistText;
	/**
	 * Button, checkbox and tooltip texts of the media connector panel; texts and tooltips are
	 * separate keys so either can change alone.
	 */
	public static String UIMediaConnector_ButtonExportText;
	public static String UIMediaConnector_ButtonExportTooltip;
	public static String UIMediaConnector_ButtonSetPlaylistText;
	public static String UIMediaConnector_CheckboxFilterDuplicatesText;
	public static String UIMediaConnector_CheckboxFilterDuplicatesTooltip;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIMediaConnectorController
	public static String UIMediaConnectorController_GroupText;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIMediaRenderer
	public static String UIMediaRenderer_ConnectingErrorMessageText;
	/**
	 * Title and body of the renderer connection error are separate keys, read together when the
	 * error is shown.
	 */
	public static String UIMediaRenderer_ConnectingErrorMessageTitle;
	public static String UIMediaRenderer_TitlePanelText;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIMediaServer
	public static String UIMediaServer_WarningMesssageMultipleRequest;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UIServerConnectionMediator
	public static String UIServerConnectionMediator_DisableCacheForSession;

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// DefinedValue
	public static String DefinedValue_Album;
	/**
	 * Display names for predefined search values; the plain and Music variants are distinct keys
	 * even where translations may coincide.
	 */
	public static String DefinedValue_AudioItem;
	public static String DefinedValue_Genre;
	public static String DefinedValue_MusicAlbum;
	public static String DefinedValue_MusicGenre;
	public static String DefinedValue_MusicTrack;
	
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Operator
	public static String Operator_Contains;
	/**
	 * Display names of search operators, one key per operator, so each locale file must supply
	 * every one of them.
	 */
	public static String Operator_ContainsNot;
	public static String Operator_DerivedFrom;
	public static String Operator_IsEquals;
	public static String Operator_IsGreateOrEqualsTo;
	public static String Operator_IsGreaterThan;
	public static String Operator_IsLessOrEqualsTo;
	public static String Operator_IsLessThan;
	public static String Operator_IsNotSet;
	public static String Operator_IsOtherThan;
	public static String Operator_IsSet;
	/**
	 * Operator labels for class-based comparisons, kept beside the other operator keys.
	 */
	public static String Operator_IsUPnPClass;
	public static String Operator_NotEquals;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// YearSearchCriterion
	public static String YearSearchCriterion_YearLabel;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// BuiltinAudioPlayer
	public static String BuiltinAudioPlayer_MessageExceptionNoAudioDeviceAvailable;
	/**
	 * Name of the built-in player and its error text for a missing audio device.
	 */
	public static String BuiltinAudioPlayer_PlayerName;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// SoundManager
	public static String SoundManager_MuteNotPossible;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// SoundPlayer
	public static String SoundPlayer_StartTheLineFailed;
		
	///////////////////////////////////////////////////////////////////////////////////////////////
	// SoundUtil
	public static String SoundUtil_GetAudioStreamTooSlow;

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ViewMode
	public static String ViewMode_TitleAndAlbumAndArtistColAlbum;
	/**
	 * Column headers per view mode: the part after ViewMode_ names the mode and the part after Col
	 * names the column. Modes that share a column such as Title still use separate keys, so each
	 * can be translated on its own.
	 */
	public static String ViewMode_TitleAndAlbumAndArtistColArtistCreator;
	public static String ViewMode_TitleAndAlbumAndArtistColTitle;
	public static String ViewMode_TitleAndAlbumColAlbum;
	public static String ViewMode_TitleAndAlbumColTitle;
	public static String ViewMode_TitleAndTrackColTitle;
	public static String ViewMode_TitleAndTrackColTrack;
	public static String ViewMode_TitleAndChannelColChannel;
	public static String ViewMode_TitleColTitle;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Server
	public static String Server_Message_DifferentNetworksNotSupported;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ServiceProfileUI_AVTransport
	public static String ServiceProfileUI_AVTransport_CheckboxSuppressMetadataText;
	/**
	 * Checkbox text, tooltip and section title for the AVTransport part of a service profile.
	 */
	public static String ServiceProfileUI_AVTransport_CheckboxSuppressMetadataTooltip;
	public static String ServiceProfileUI_AVTransport_ServiceTypeTitle;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ServiceProfileUI_Connection
	public static String ServiceProfileUI_Connection_LabelCustomMimetypesText;
	/**
	 * Texts for the Connection part of a service profile: custom mimetype label, restart hint,
	 * title and text area tooltip.
	 */
	public static String ServiceProfileUI_Connection_LabelRestartHintText;
	public static String ServiceProfileUI_Connection_ServiceTypeTitle;
	public static String ServiceProfileUI_Connection_TextAreaMimetypesTooltip;

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Browse and Seek
	public static String Browse_AccessDenied;
	/**
	 * Error and information texts for browsing and seeking, shared across the classes that report
	 * them.
	 */
	public static String Browse_CachingDisabledByProfile;
	public static String Browse_ProblemWhileDownloading;
	public static String Seek_NotSupportedMessage;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// AbstractRendererUI
	public static String AbstractRendererUI_ButtonPlayerSettingsTooltip;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// AbstractResource
	public static String AbstractResource_PropertyAudioChannels;
	/**
	 * Property labels for media resources, one per technical attribute.
	 */
	public static String AbstractResource_PropertyBitrate;
	public static String AbstractResource_PropertyBitsPerSample;
	public static String AbstractResource_PropertyColorDepth;
	public static String AbstractResource_PropertyDuration;
	public static String AbstractResource_PropertyMimetype;
	public static String AbstractResource_PropertyProtectionSystem;
	public static String AbstractResource_PropertyResolution;
	public static String AbstractResource_PropertySampleFrequency;
	public static String AbstractResource_PropertySize;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Album
	public static String Album_PropertyContributors;
	/**
	 * Album property labels. The same meaning, such as Description, reappears under other prefixes
	 * below; each is its own key and needs its own translation.
	 */
	public static String Album_PropertyDescription;
	public static String Album_PropertyDescriptionLong;
	public static String Album_PropertyMedium;
	public static String Album_PropertyPublishers;
	public static String Album_PropertyRelatedTo;
	public static String Album_PropertyRights;
	public static String Album_PropertyYear;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// AudioItem
	public static String AudioItem_PropertyDescription;
	/**
	 * Audio item property labels.
	 */
	public static String AudioItem_PropertyDescriptionLong;
	public static String AudioItem_PropertyGenres;
	public static String AudioItem_PropertyLanguage;
	public static String AudioItem_PropertyPublishers;
	public static String AudioItem_PropertyRelatedTo;
	public static String AudioItem_PropertyRights;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ClientSearchContainerTraversingLoaderThread
	public static String ClientSearchContainerTraversingLoaderThread_InfoLimitedSearchResults;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Genre
	public static String Genre_PropertyDescription;
	/**
	 * Genre property labels, short and long description.
	 */
	public static String Genre_PropertyDescriptionLong;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// ImageItem
	public static String ImageItem_PropertyDescription;
	/**
	 * Image item property labels.
	 */
	public static String ImageItem_PropertyDescriptionLong;
	public static String ImageItem_PropertyMedium;
	public static String ImageItem_PropertyPublishers;
	public static String ImageItem_PropertyRating;
	public static String ImageItem_PropertyRights;
	public static String ImageItem_PropertyYear;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Item
	public static String Item_PropertyResource;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// LocalComputerM3UUPnPPlaylistContainer
	public static String LocalComputerM3UUPnPPlaylistContainer_PropertyTitle;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// LocalComputerUPnPContainer
	public static String LocalComputerUPnPContainer_PropertyTitle;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// LocalMusicTrack
	public static String LocalMusicTrack_PropertyDescription;
	/**
	 * Property labels for local music tracks, held apart from the MusicTrack keys so the two can
	 * differ.
	 */
	public static String LocalMusicTrack_PropertyAlbums;
	public static String LocalMusicTrack_PropertyArtists;
	public static String LocalMusicTrack_PropertyCreator;
	public static String LocalMusicTrack_PropertyGenres;
	public static String LocalMusicTrack_PropertyOriginalTrack;
	public static String LocalMusicTrack_PropertyPublishers;
	public static String LocalMusicTrack_PropertyRating;
	public static String LocalMusicTrack_PropertyTitle;
	public static String LocalMusicTrack_PropertyYear;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// MusicAlbum
	public static String MusicAlbum_PropertyArtists;
	/**
	 * Music album property labels beyond the general Album set.
	 */
	public static String MusicAlbum_PropertyGenres;
	public static String MusicAlbum_PropertyIdentifier;
	public static String MusicAlbum_PropertyProducers;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// MusicTrack
	public static String MusicTrack_PropertyAlbums;
	/**
	 * Music track property labels.
	 */
	public static String MusicTrack_PropertyArtists;
	public static String MusicTrack_PropertyContributors;
	public static String MusicTrack_PropertyMedium;
	public static String MusicTrack_PropertyOriginalTrack;
	public static String MusicTrack_PropertyPlaylists;
	public static String MusicTrack_PropertyYear;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// PlayList
	public static String PlayList_PropertyArtists;
	/**
	 * Playlist property labels.
	 */
	public static String PlayList_PropertyContributors;
	public static String PlayList_PropertyDescription;
	public static String PlayList_PropertyDescriptionLong;
	public static String PlayList_PropertyGenres;
	public static String PlayList_PropertyMedium;
	public static String PlayList_PropertyProducers;
	public static String PlayList_PropertyRights;
	public static String PlayList_PropertyYear;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Resource
	public static String Resource_PropertyMessage_DLNAVersion;
	/**
	 * Labels for the resource property message and its title.
	 */
	public static String Resource_PropertyMessage_IsTranscoded;
	public static String Resource_PropertyMessage_SeekSuppported;
	public static String Resource_PropertyMessageTitle;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// SearchContainer
	public static String SearchContainer_TitleSearchResult;
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UPnPObject
	public static String UPnPObject_PropertyCreator;
	/**
	 * Labels for the two properties common to every UPnP object: creator and title.
	 */
	public static String UPnPObject_PropertyTitle;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// VideoItem
	public static String VideoItem_PropertyDescription;
	/**
	 * Video item property labels.
	 */
	public static String VideoItem_PropertyDescriptionLong;
	public static String VideoItem_PropertyGenres;
	public static String VideoItem_PropertyLanguage;
	public static String VideoItem_PropertyProducers;
	public static String VideoItem_PropertyPublishers;
	public static String VideoItem_PropertyRelatedTo;
	public static String VideoItem_PropertyRights;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// CacheManagerImpl
	public static String CacheManagerImpl_BackgroundActivityClearLocalCache;
	/**
	 * Cache manager texts: background activity name, server-change notice and database connection
	 * failure.
	 */
	public static String CacheManagerImpl_ChangesOnServerDetected;
	public static String CacheManagerImpl_DBConnectionFailed;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
    // CustomProfileConfigurationWindow
	public static String CustomProfileConfigurationWindow_ButtonCancelTooltip;
	/**
	 * Button tooltips of the custom profile configuration window.
	 */
	public static String CustomProfileConfigurationWindow_ButtonOKTooltip;
	public static String CustomProfileConfigurationWindow_ButtonResetTooltip;

	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
