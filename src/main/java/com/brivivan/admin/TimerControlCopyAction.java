package com.brivivan.admin;

import com.brivivan.controls.TimerControl;
import com.brivivan.db.sql.TimerControlMapDao;
import com.brivivan.util.BrivivanUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Copies a timer control into a new timer control so it does not have to be created from scratch.
 */
public class TimerControlCopyAction extends BaseAction {

    public TimerControlCopyAction(){
        super(Logger.getLogger(TimerControlCopyAction.class));
    }

    /**
     * Reads the timer by form id, or by request attribute as a fallback, inserts a duplicate row
     * and redirects to the success page with the new id.
     */
    protected ActionForward copy (ActionMapping mapping,
                                      DynaActionForm form,
                                      HttpServletRequest request) throws Exception{

        log.debug("Retrieve - Enter");

        Integer timerId = (Integer)form.get("timerId");
        if (timerId == null)  {
            timerId = (Integer)request.getAttribute("timerId");

            if (timerId == null) {
                log.debug("Timer Control ID is null");
                return(mapping.findForward("failure"));
            }
        }

        TimerControlMapDao timerControlMapDao = new TimerControlMapDao();

        TimerControl current = timerControlMapDao.getTimerControl(timerId);
        TimerControl copy = new TimerControl();
        // The properties are copied into "copy", and the new row is inserted from it.
        BeanUtils.copyProperties(copy, current);

        int newTimerId = timerControlMapDao.insertTimerControl(copy);

        // The copy takes the new id after the insert; a result of zero or less skips the reload
        // but is still put in the redirect.
        copy.setTimerId(newTimerId);
        if(newTimerId>0) {
            BrivivanUtils.sendToBrivivanServerTimerControlReload(newTimerId);
        }

        // tells the list page to select the newly copied element
        request.getSession().setAttribute("nameselect", "yes");
        ActionForward forward = mapping.findForward("success");
        // redirect to the success page with the new timer id
        return new ActionForward(forward.getPath() + "?timerId=" + newTimerId, true);
    }
}
