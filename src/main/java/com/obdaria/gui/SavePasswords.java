/*
 * Serializes Common.groupPass, encrypts it with an Encrypter built from Common.UserName, and
 * writes the result to the stream given to the constructor. savePasswords first writes the whole
 * serialized object into a pipe and closes the writing end. encrypt then drains the pipe chunk by
 * chunk into fos. fos is closed in every case, and savePasswords tells whether the file was written.
 */
package com.obdaria.gui;

import com.obdaria.common.Common;
import com.obdaria.common.Encrypter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SavePasswords  {

    FileOutputStream fos;

    public SavePasswords(FileOutputStream fos) {
        this.fos = fos;
    }

    public boolean savePasswords() {
        Encrypter e = new Encrypter(Common.UserName, null);

        PipedOutputStream pos = new PipedOutputStream();
        PipedInputStream pis=new PipedInputStream(64 * 1024); // holds a whole key map: nothing reads it while it is written
        try {
            pis.connect(pos);

            ObjectOutputStream outputStream;
            outputStream = new ObjectOutputStream(pos);
            outputStream.writeObject(Common.groupPass);
            outputStream.flush();
            outputStream.close();
            pos.close();

            // The writing end is closed first, so the pipe reports end of stream once the
            // serialized bytes are consumed and the read loop can finish.
            encrypt(pis, fos, e);
            pis.close();
            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    private static void encrypt(InputStream is, OutputStream os, Encrypter e) throws IOException {
        int read;
        byte[] buffer = new byte[1024];
        try {
            // Each chunk of up to 1024 bytes is encrypted on its own. The loop ends when read
            // returns -1.
            while ((read = is.read(buffer)) >= 0) {
                byte[] buffer2 = new byte[read];
                System.arraycopy(buffer, 0, buffer2, 0, read);
                buffer = e.encrypt(buffer2);//encrypt buffer and return byte array and save to buffer again
                os.write(buffer, 0, read);//encrypted buffer write to file
            }
            // An IOException, such as a full disk, goes to the caller; crypto exceptions are only
            // printed.
            os.close();
        } catch (IllegalBlockSizeException e3) {
            e3.printStackTrace();
        } catch (BadPaddingException e4) {
            e4.printStackTrace();
        }
    }
}
