package com.mivaria.operate.main;

import com.mivaria.operate.TheeFacade;

public class RightButtonKillTask implements Runnable {

    public final RightButtonListener owner;

    public RightButtonKillTask(RightButtonListener owner) {
        this.owner = owner;
    }

    /**
     * Reports quit=true first and then destroys the SDK: destroy ends the process, so a report
     * after it would never arrive.
     */
    @Override
    public void run() {
        owner.listener.onQuitGame(true);
        TheeFacade.destroy(owner.activity);
    }

}
