/*
 * Sends one section's firmware image to the device page by page over the OTAU write
 * characteristic, sending the next page only after the device confirms the previous one.
 * startPageWrite registers this object as the connection's OTA response listener, builds the first
 * PageModel and writes it. handleCommandResponse parses each reply, reports progress through
 * OTAUManager's listener, then either writes the next page or reports success to the listener
 * given by setSuccessFailureListener. The page number and page size are static, so every instance
 * shares them.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic2Write;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.PageModel;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.SectionModel;

public class OTAUCommandPageDataNotification extends OTAUCommand implements BLEConnection.OTAResponseListener
{
    private OTAUCharacteristic2Write mOTACharacteristic2Write = OTAUCharacteristic2Write.getInstance();

    private static int currentPageNo;
    private static int mPageSize;
    private SectionModel currentSection;
    private int PAGE_NUMBER;
    PageModel currentPage;

    private int COMMAND,DATA_LENGTH_RESPONSE;

    private static int DATA_LENGTH;
    private int SECTION_ID;

    private final static int FRAME_LENGTH = 0;
    private final static byte AT_OTAU_START_IMAGE_DOWNLOAD = 0x05;
    private final static byte AT_OTAU_PAGE_DATA_NOTIFY_REQUEST = 0x06;
    private final static byte AT_OTAU_PAGE_DATA_NOTIFY_RESP = 0x07;
    private final static byte AT_OTAU_RESUME_OTAU_REQUEST = 0x0D;
    private final static int PAGE_NO = 4;
    private final static int PAGE_DATA = 5;
    private final static byte AT_OTAU_IMAGE_PAGE_INFO_ERROR = ((byte)0x91);
    private final static byte PATCH_SECYTION = 0x01;
    private final static byte LIBRARY_SECTION = 0x02;
    private final static byte APPLICATION_SECTION = 0x03;


    public OTAUCommandPageDataNotification()
    {
    }

    /**
     * The page number and page size go into static fields, so constructing another instance
     * changes the values this one sees.
     */
    public OTAUCommandPageDataNotification(int currentPageNo, int pageSize, SectionModel currentSection)
    {
        this.currentPageNo = currentPageNo;
        mPageSize = pageSize;
        this.currentSection=currentSection;
    }

    public void startPageWrite()
    {
        // Registered before the first write so this object is the listener in place when the
        // device replies.
        BLEConnection.setOTAResponseListener(this);
        currentPage=new PageModel(currentSection, currentPageNo);

        writePageData();
    }


    public void writePageData() {
        createRequestPacket();
    }

    @Override
    public void createRequestPacket()
    {
        // Header layout: bytes 0-1 are the little-endian frame length, byte 2 the command, byte 3
        // the section id, and bytes 4-5 the little-endian page number; for a 128-byte page number
        // 300 the header is 0x84 0x00 0x06 id 0x2C 0x01.
        byte[] headerArray = new byte[6];



        // The length counts the four header bytes after the length field plus the page bytes, but
        // not the two length bytes themselves.
        headerArray[0] = (byte) (currentPage.pageData.length + 4);
        headerArray[1] = (byte) ((currentPage.pageData.length + 4) >> 8);
        headerArray[2] = AT_OTAU_PAGE_DATA_NOTIFY_REQUEST;

        headerArray[3] = (byte) currentSection.sectionId;

        // Uses currentPageNo rather than currentPage.pageNo, so the two must be kept equal when
        // advancing.
        headerArray[4] = (byte) (currentPageNo);
        headerArray[5] = (byte) (currentPageNo >> 8);

        // The frame is the six header bytes followed directly by the page bytes.
        byte pageData[] = new byte[headerArray.length + currentPage.pageData.length];
        System.arraycopy(headerArray, 0, pageData, 0, headerArray.length);
        System.arraycopy(currentPage.pageData, 0, pageData, headerArray.length, currentPage.pageData.length);
        Log.e("Page no>>> "," "+currentPageNo+ " Size>>> "+currentPage.pageData.length );
        Log.e("Page data>> "," "+ BLEConnection.ByteArraytoHex(currentPage.pageData) );
        mOTACharacteristic2Write.writeByteData(pageData);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic)
    {
        // The reply uses the same layout as the request: uint16 length at offset 0, command at 2,
        // section id at 3, uint16 page number at 4.
        DATA_LENGTH = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, FRAME_LENGTH);
        COMMAND = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, FRAME_LENGTH + 2);
        Log.e("cmnd>> "," "+COMMAND);
        if (COMMAND == AT_OTAU_PAGE_DATA_NOTIFY_RESP)
        {
            SECTION_ID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, FRAME_LENGTH + 3);
            PAGE_NUMBER = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, FRAME_LENGTH + 4);
            // Progress is taken from the page just acknowledged, before advancing; with a total
            // image size of 200000 and progress 0.25 the message reads "Written 50000 bytes of
            // 200000 bytes".
            float progress=currentPage.progressFromPage();
            String msg="Written " + (int) (BinModel.getTotalImagesize() * progress) +" bytes of "+BinModel.getTotalImagesize() +" bytes";
            // No progress is reported while a pause is requested.
            if(!OTAUManager.getInstance().mOTAUPauseFlag){
                OTAUManager.getInstance().otauProgressInfoListener.OTAUProgressUpdater(msg, progress);
            }

            currentPage=currentPage.nextPage();
            // The end of the section and a pause request both report success, and
            // OTAUManager.onSuccess checks its pause flag first to send the pause command instead
            // of moving on.
            if(currentPage==null || currentPage.pageData==null || OTAUManager.getInstance().mOTAUPauseFlag)
            {
                successFailureListener.onSuccess(this);
            }
            else
                {
                // Keeps the static page number in step with the page object because
                // createRequestPacket writes currentPageNo.
                currentPageNo= currentPage.pageNo;
                writePageData();
            }
        }
        else
            {
                // Any other command byte, including the page-info error value, is reported as a
                // failure without retrying the page.
                successFailureListener.onFailure(this);
        }
    }

    /**
     * Completion or failure of this section's pages is reported back to the section-end command
     * that created this writer.
     */
    public void setSuccessFailureListener(OTAUCommandImageSectionEndNotification successFailureListener)
    {
        this.successFailureListener = successFailureListener;
    }

    /**
     * Reads the same four reply fields from the write characteristic's current value into the
     * outer instance's fields; both parse methods perform identical reads.
     */
    public class OTAUCommandPageDataNotifyResponse
    {
        private OTAUCharacteristic2Write mOTACharacteristic2Write;

        public OTAUCommandPageDataNotifyResponse()
        {
            mOTACharacteristic2Write = OTAUCharacteristic2Write.getInstance();
        }

        public void parseResponseSuccess()
        {
            DATA_LENGTH = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, FRAME_LENGTH);
            COMMAND = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, FRAME_LENGTH + 2);
            SECTION_ID = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, FRAME_LENGTH + 3);
            PAGE_NUMBER = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, FRAME_LENGTH + 4);
        }

        public void parseResponseFailure()
        {
            DATA_LENGTH = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, FRAME_LENGTH);
            COMMAND = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, FRAME_LENGTH + 2);
            SECTION_ID = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, FRAME_LENGTH + 3);
            PAGE_NUMBER = mOTACharacteristic2Write.mCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, FRAME_LENGTH + 4);
        }
    }
}
