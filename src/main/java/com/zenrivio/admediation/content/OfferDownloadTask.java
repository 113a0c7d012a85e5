package com.zenrivio.admediation.content;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.admediation.AdCallback;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.HttpDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OfferDownloadTask extends AsyncTask<String, Void, String> {

    private static final String tag = OfferDownloadTask.class.getSimpleName();
    private Context context;
    private AdCallback listener;
    private String offerId;

    public void setListener(AdCallback listener) {
        this.listener = listener;
    }

    public OfferDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... offers) {

        offerId = offers[1];

        InputStream is = getDownloader().openStream(offers[0]);

        if (is == null) {
            if (listener != null){
                listener.onError(AdError.NO_OFFER);
            }

            return  "";
        }

        File offerFile = getOfferFile();

        if (offerFile == null) {
            try {
                is.close();
            } catch (IOException e) {
            }
            if (listener != null) {
                listener.onError(AdError.INTERNAL_ERROR);
            }
            return "";
        }

        String offerFilePath = offerFile.getAbsolutePath();
        boolean stop = writeStreamToFile(is, offerFile);
        if (stop) {
            offerFilePath = "";
        }
        return offerFilePath;
    }

    public boolean writeStreamToFile(InputStream is, File offerFile) {
        boolean error = true;

        OutputStream os = openOutputStream(offerFile);

        if (os != null) {
            int sz = 0;
            byte[] buffer = new byte[1024];
            try {
                while ((sz = is.read(buffer)) != -1) {
                    os.write(buffer, 0, sz);
                }
                error = false;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(AdError.INTERNAL_ERROR);
                }
            } finally {
                try {
                    os.close();
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return error;
    }

    public HttpDownloader getDownloader() {
        return new HttpDownloader();
    }

    public File getOfferFile() {
        String offersDir = context.getFilesDir().getAbsolutePath() + File.separator + "offers";
        File offerDir = new File(offersDir);
        if (!offerDir.exists()) {
            offerDir.mkdirs();
        }

        File offerFile = new File(offerDir.getAbsolutePath() + File.separator + offerId);
        if (offerId == null || !isInsideDir(offerDir, offerFile)) {
            return null;
        }
        return offerFile;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    public OutputStream openOutputStream(File offerFile) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(offerFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
        }
        return os;
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadFinished(result);
    }

    protected void onDownloadFinished(String offerPath) {
        super.onPostExecute(offerPath);
        if (offerPath != null && !offerPath.equals("")) {
            boolean installed = installOffer(offerPath);
            if (listener != null) {
                if (installed) {
                    listener.onLoaded(offerId);
                } else {
                    listener.onError(AdError.INTERNAL_ERROR);
                }
            }
        }
    }

    public boolean installOffer(String offerPath) {

        File offerFile = new File(offerPath);
        String dirPath = context.getFilesDir().getAbsolutePath();

        File targetDir = new File(dirPath);
        if (!targetDir.exists()) {
            targetDir.mkdir();
        }

        return AdUtils.unzipFile(offerFile, targetDir);
    }
}
