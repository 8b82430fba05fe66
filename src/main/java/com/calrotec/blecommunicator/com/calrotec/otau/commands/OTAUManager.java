/*
 * Runs the over-the-air update as a chain of command objects, one step at a time. Each step
 * creates a fresh command, sets this manager as its success/failure listener and sends its
 * request, and onSuccess picks the next step by comparing the sender with the stored command
 * fields. The normal order is device information, then a user-started new-image notification,
 * image information, section writing, image end and image switch. The public flags are shared
 * state: the page writer and onSuccess both read the pause flag, and a pause request is turned
 * into a pause command at the next successful step. Status text and a progress fraction go to
 * otauProgressInfoListener.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrotec.blecommunicator.com.calrotec.otau.fileread.FileModel;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.FileReader;

import java.io.File;
import java.util.ArrayList;

public class OTAUManager implements OTAUCommand.SuccessFailureListener {
    /**
     * Created on first getInstance and dropped by clear(), after which getInstance builds a fresh
     * instance with default flags.
     */
    private static OTAUManager otauManager;

    public boolean mOTAUOngoingFlag = false;
    public boolean mOTAUPauseFlag 	= false;
    public boolean mOTAUResumeUpdateFlag = false;
    public boolean mOTAUPendingUpdateFlag= false;

    public String mUpgradeType 			= "Upgrade";
    public String mResumeFilePath 		= null;
    public String mUpgradeFilePath 		= null;

    private Context context;

    OTAUCommandNewImageNotification otauCommandNewImageNotification;
    OTAUCommandImageSectionEndNotification otauCommandSectionEndNotification;
    OTAUCommandImageInfoNotification otauCommandImageInfoNotification;
    OTAUCommandImageEndNotification otauCommandImageEndNotification;
    OTAUCommandImageSwitchNotification otauImageSwitchNotification;
    OTAUCommandImagePause otauImagePauseNotification;
    OTAUCommandImageResume otauImageResumeNotification;
    public OTAUCommandGetDeviceInformation otauGetDeviceInformation;

    public OTAUProgressInfoListener otauProgressInfoListener;
    private boolean mUpdateForcedFlag = false;
    /**
     * Folder on external storage that FileReader scans for candidate upgrade and resume images.
     */
    private static File fileDirectory = new File(Environment.getExternalStorageDirectory()+File.separator+"Calrotec");

    private OTAUManager() {
    }

    public static OTAUManager getInstance() {
        if (otauManager == null) {
            otauManager = new OTAUManager();
        }
        return otauManager;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; device information is requested one second later and exceptions are only printed.
     */
    public void startOTAU() {
        if(otauManager.otauProgressInfoListener != null)
            otauManager.otauProgressInfoListener.OTAUProgressUpdater("initialize ota", 0);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    getDeviceInformation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    public void startOTAUUpdate()
    {
        // Set Use the upgrade file path as selected path
        FileReader.setFileSelected(mUpgradeFilePath);
        // the service list's prompts offer a newer image: a plain upgrade, whatever the OTAU home
        // screen chose before
        mUpgradeType = "Upgrade";
        // Success of this notification leads onSuccess to request image information.
        newImageNotification();
    }

    // Update forced
    public void startOTAUUpdateForced()
    {
        // Both paths are cleared, so the forced update uses whatever file FileReader already has
        // selected.
        mResumeFilePath 	= null;
        mUpgradeFilePath 	= null;

        mUpdateForcedFlag	= true;

        newImageNotification();
    }

    // start Update from pause point
    public void startResumeUpdate() {
        // Set flag indicating that resume update is running
        mOTAUResumeUpdateFlag = true;

        // If resume file path is present, set the same as selected path
        // else if pending upgrade file path is present, set the same as
        // selected path
        if(mResumeFilePath != null) {
            FileReader.setFileSelected(mResumeFilePath);
        }
        else if(mUpgradeFilePath != null) {
            FileReader.setFileSelected(mUpgradeFilePath);
        }

        // If neither path is set, FileReader keeps its previously selected file.
        newImageNotification();
    }

    /**
     * Only sets the flag; the pause command itself is sent from onSuccess when the next command
     * succeeds. The listener is used without a null check, so it must be set first.
     */
    public void pauseOTAUUpdate() {
        otauManager.otauProgressInfoListener.OTAUProgressUpdater("Pausing...",0);
        mOTAUPauseFlag = true;
    }

    /**
     * The flag is cleared before sending, so that command's success is not turned into another
     * pause; its success then calls startResumeUpdate.
     */
    public void resumeOTAUUpdate() {
        mOTAUPauseFlag = false;
        otauManager.otauProgressInfoListener.OTAUProgressUpdater("Resuming...",0);
        imageResumeNotification();
    }

    /**
     * Skips the device-information and new-image steps and restarts section writing with the
     * image-info command stored from the earlier run.
     */
    public void resumeOTAUForceUpgrade() {
        mOTAUPauseFlag = false;
        imageSectionEndNotification();
        mOTAUOngoingFlag = true;
    }




    /**
     * onSuccess matches the sender by reference against this field, so the field must hold the
     * instance whose callback arrives.
     */
    public void getDeviceInformation() {
        otauGetDeviceInformation = new OTAUCommandGetDeviceInformation();
        otauGetDeviceInformation.setSuccessFailureListener(this);
        otauGetDeviceInformation.createRequestPacket();

    }

    public void newImageNotification() {
        otauCommandNewImageNotification = new OTAUCommandNewImageNotification();
        otauCommandNewImageNotification.setSuccessFailureListener(this);
        otauCommandNewImageNotification.createRequestPacket();
    }

    public void imageInformation() {
        otauCommandImageInfoNotification = new OTAUCommandImageInfoNotification();
        otauCommandImageInfoNotification.setSuccessFailureListener(this);
        otauCommandImageInfoNotification.createRequestPacket();
    }

    public void imageSectionEndNotification() {
        // Section writing starts with startSectionWrite rather than createRequestPacket, and is
        // given the image-info command whose results it writes.
        otauCommandSectionEndNotification = new OTAUCommandImageSectionEndNotification(otauCommandImageInfoNotification);
        otauCommandSectionEndNotification.setSuccessFailureListener(this);
        otauCommandSectionEndNotification.startSectionWrite();
    }

    public void imageEndNotification() {
        otauCommandImageEndNotification = new OTAUCommandImageEndNotification();
        otauCommandImageEndNotification.setSuccessFailureListener(this);
        otauCommandImageEndNotification.createRequestPacket();
    }

    public void imageSwitchNotification() {
        otauImageSwitchNotification = new OTAUCommandImageSwitchNotification();
        otauImageSwitchNotification.setSuccessFailureListener(this);
        otauImageSwitchNotification.createRequestPacket();
    }

    public void imagePauseNotification() {
        otauImagePauseNotification = new OTAUCommandImagePause();
        otauImagePauseNotification.setSuccessFailureListener(this);
        otauImagePauseNotification.createRequestPacket();
    }

    public void imageResumeNotification() {
        otauImageResumeNotification = new OTAUCommandImageResume();
        otauImageResumeNotification.setSuccessFailureListener(this);
        otauImageResumeNotification.createRequestPacket();
    }

    /**
     * A resume request follows the same path as a new-image notification.
     */
    public void imageResumeRequest() {
        newImageNotification();
    }




    @Override
    public void onSuccess(OTAUCommand sender) {
        // A manager dropped by clear() ignores callbacks from commands that still hold it.
        if (otauManager != this) {
            return;
        }
        // Checked before the sender, so any step's success while paused sends the pause command
        // and the step it would have triggered is not run.
        if (mOTAUPauseFlag) {
            imagePauseNotification();
            mOTAUPauseFlag = false;
        }
        else if (sender == otauGetDeviceInformation)
        {
            if(otauManager.otauProgressInfoListener != null)
            {
                // Check for all available files
                ArrayList<FileModel> fileModelList = FileReader.getFileList(fileDirectory);
                mUpgradeFilePath = FileReader.getFileToUpgrade(fileModelList);

                // Check for Firmware version from Get device information response,
                // indicating Resume file.
                if(OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION != -1)
                {
                    mResumeFilePath = FileReader.getFileToResume(fileModelList);

                    // If both Resume and upgrade file are available, instruct user for the same.
                    if ((mResumeFilePath != null) &&
                            (mUpgradeFilePath != null) &&
                            (mUpgradeFilePath != mResumeFilePath)) {
                        otauManager.otauProgressInfoListener.OTAUProgressUpdater("Resume and Update Available",0);
                    }
                    // If only Resume File is available, instruct user for the same.
                    else if (mResumeFilePath != null) {
                        otauManager.otauProgressInfoListener.OTAUProgressUpdater("Resume Available",0);
                    }
                    // If only Upgrade file is available, instruct user for the same.
                    else if (mUpgradeFilePath != null) {
                        otauManager.otauProgressInfoListener.OTAUProgressUpdater("Update Available",0);
                    }
                    // If neither file is available, inform user of the same
                    else {
                        otauManager.otauProgressInfoListener.OTAUProgressUpdater("No Update", 0);
                    }
                }
                // No pending firmware version, so no Resume is available.
                else
                {
                    // If there is an Update file, Instruct user for the same
                    if (mUpgradeFilePath != null) {
                        otauManager.otauProgressInfoListener.OTAUProgressUpdater("Update Available", 0);
                    }
                    // If there is no Update file , Inform user of the same
                    else {
                        otauManager.otauProgressInfoListener.OTAUProgressUpdater("No Update", 0);
                    }
                }
            }
        }
        else if(sender == otauCommandNewImageNotification) {
            // The upgrade only continues when a listener is set; "Upgrading..." is posted on the
            // main looper 500 ms after the image-info request goes out.
            if(otauManager.otauProgressInfoListener != null) {
                imageInformation();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            otauManager.otauProgressInfoListener.OTAUProgressUpdater("Upgrading...",0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        }
        else if(sender == otauCommandImageInfoNotification) {
            imageSectionEndNotification();
            // Marked ongoing once section writing has started.
            mOTAUOngoingFlag = true;
        }
        else if(sender == otauCommandSectionEndNotification) {
            imageEndNotification();
        } else if(sender == otauCommandImageEndNotification) {
            // Progress 1 signals completion; the image switch is then requested and the ongoing,
            // pause and pending flags are reset together.
            otauManager.otauProgressInfoListener.OTAUProgressUpdater("OTAU Completed",1);
            imageSwitchNotification();

            mOTAUOngoingFlag = false;
            mOTAUPauseFlag = false;
            mOTAUPendingUpdateFlag= false;

        }
        else if(sender == otauImagePauseNotification) {
            if(otauManager.otauProgressInfoListener != null)
            {
                otauManager.otauProgressInfoListener.OTAUProgressUpdater("Paused", 0);
            }
        }
        else if(sender == otauImageResumeNotification)  {
            if(otauManager.otauProgressInfoListener != null)
            {
                // Upon receiving HOST Image resume notification, start resume update image,
                // to continue the same from paused point.
                startResumeUpdate();
            }
        }
    }

    @Override
    public void onFailure(OTAUCommand sender) {
        // A failure at any step only logs the sender and reports "OTAU Failed"; no flags are reset
        // and nothing is retried.
        Log.e("onFailure"," "+sender);
        if (otauManager != this) {
            return;
        }
        if(otauManager.otauProgressInfoListener != null)
            otauManager.otauProgressInfoListener.OTAUProgressUpdater("OTAU Failed", 0);
    }

    /**
     * After this, the old instance's callbacks return early because otauManager no longer refers
     * to it.
     */
    public void clear() {
        otauManager = null;
    }

    /**
     * progress is a fraction from 0 to 1; status messages such as "Update Available" or "Paused"
     * are sent with 0 and completion with 1.
     */
    public interface OTAUProgressInfoListener {
        public void OTAUProgressUpdater(String msg, float progress);
    }
}
