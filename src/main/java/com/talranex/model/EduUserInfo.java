/*
 * Holds one user's profile fields and exposes them to the chat library through the IUser
 * interface. A five-character random guid serves both as the user's id and as part of the per-user
 * folder name, and userFolder creates that folder on demand.
 */
package com.talranex.model;

import com.talranex.app.ETGlobal;
import com.stfalcon.chatkit.commons.models.IUser;

import java.io.File;
import java.util.UUID;

public class EduUserInfo implements IUser {
    public String name;
    public String department;
    public String school;
    public String grade;
    public String nation;
    public String number;

    public boolean isActive;

    public String guid;

    public void generateGUID()
    {
        this.guid = UUID.randomUUID().toString().substring(0, 5);
    }

    public String userFolder()
    {
        if (ETGlobal.appPath() == null)
        {
            return null;
        }

        // For example, name "Ann" and guid "a1b2c" give appPath/Ann_a1b2c. Any missing directories
        // are created before the path is returned.
        String userFolder = ETGlobal.appPath() + File.separator + name + "_" + guid;
        File f = new File(userFolder);
        if (!f.exists()) {
            f.mkdirs();
        }
        return userFolder;
    }

    @Override
    public String getId() {
        return guid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return "";
    }
}
