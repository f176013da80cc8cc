package com.mivaria.operate.main;

import com.mivaria.operate.TheeFacade;

public class LeftButtonKillTask implements Runnable {

    public final LeftButtonListener owner;

    public LeftButtonKillTask(LeftButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Same order as the right-button task: destroy the SDK, then report quit=true.
        TheeFacade.destroy(owner.activity);
        owner.listener.onQuitGame(true);
    }

}
