package com.mivaria.operate.main;

import com.mivaria.operate.TheeFacade;

public class RightButtonKillTask implements Runnable {

    public final RightButtonListener owner;

    public RightButtonKillTask(RightButtonListener owner) {
        this.owner = owner;
    }

    /**
     * Destroys the SDK first and only then reports quit=true, so the game exits after cleanup.
     */
    @Override
    public void run() {
        TheeFacade.destroy(owner.activity);
        owner.listener.onQuitGame(true);
    }

}
