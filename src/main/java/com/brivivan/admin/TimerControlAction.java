/*
 * Struts action that administers timer controls: it creates, loads for editing, updates, deletes,
 * lists and bulk-enables or bulk-disables timer rows through TimerControlMapDao. Each write that
 * reports success is followed by BrivivanUtils.sendToBrivivanServerTimerControlReload for the
 * affected timer id, and delete sends it unconditionally. newForm saves a token that create later
 * checks and resets, so creating a timer is meant to follow a newForm display. newForm and
 * retrieve put the same set of option lists into the request for the edit page.
 */
package com.brivivan.admin;

import com.brivivan.controls.TimerControl;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.TimerControlMapDao;
import com.brivivan.util.DateUtil;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public final class TimerControlAction extends BaseAction {

    /**
     * Hands BaseAction a logger named after this class; every method here writes through the
     * inherited log.
     */
    public TimerControlAction(){
        super(Logger.getLogger(TimerControlAction.class));
    }

    protected ActionForward create (ActionMapping mapping, DynaActionForm form,
                                    HttpServletRequest request) throws SQLException, Exception {
        log.debug("Create - Enter");

        // A failed token check stores an errors.token global error and returns invalidToken before
        // anything is read from the form or inserted.
        if (!this.isTokenValid(request, mapping)) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
            saveErrors(request,errors);
            return (mapping.findForward("invalidToken"));
        }

        // The token is reset before the insert runs, so it is consumed even if the insert below
        // throws.
        resetToken(request, mapping);

        // The cast unboxes, so a null controlId throws NullPointerException; a controlId of 0 or
        // less forwards to cancel with no insert, while 5 proceeds.
        int id = (Integer)form.get("controlId");
        if(id > 0) {
            log.debug("...starting insert transaction...");
            TimerControl newTimerControl = new TimerControl();
            // Every form entry is copied onto the same-named TimerControl property, with BeanUtils
            // converting the values to the property types.
            BeanUtils.populate(newTimerControl, form.getMap());
            int timerId = new TimerControlMapDao().insertTimerControl(newTimerControl);
            // insertTimerControl returning -1 is treated as a failed insert: no id is set and no
            // reload is sent, yet -1 is still stored as the timerId attribute below.
            if(timerId != -1) {
                newTimerControl.setTimerId(timerId);
                BrivivanUtils.sendToBrivivanServerTimerControlReload(timerId);
            }

            // retrieve reads this request attribute when its form carries no timerId.
            request.setAttribute("timerId",new Integer(timerId));

            log.debug("Create - Exit");
            return (mapping.findForward("success"));
        } else {
            log.debug("Create - Exit");
            return (mapping.findForward("cancel"));
        }
    }

    protected ActionForward delete (ActionMapping mapping,
                                    DynaActionForm form,
                                    HttpServletRequest request) throws SQLException
    {
        log.debug("*** Delete Action - Enter ***");
        Integer id = (Integer)form.get("id");

        // The reload is sent for the deleted id without checking the outcome of the delete.
        new TimerControlMapDao().deleteTimerControl(id);

        BrivivanUtils.sendToBrivivanServerTimerControlReload(id);

        log.debug("*** Delete Action - Exit ***");

        return(mapping.findForward("success"));
    }

    protected ActionForward listFull (ActionMapping mapping,
                                      DynaActionForm form,
                                      HttpServletRequest request) {
        log.debug("...entering list/all processing block...");

        List timerControls;

        // A filter of 0 selects every category; any other value is passed to the DAO as a category
        // filter.
        int filter = (Integer)form.get("filter");

        TimerControlMapDao timerControlMapDao = new TimerControlMapDao();

        String letter = request.getParameter("letter");
        String searchText = request.getParameter("searchText");

        // Missing letter or searchText parameters become empty strings, so both DAO calls and the
        // page always receive non-null values.
        if(letter == null) letter="";
        if(searchText == null) searchText="";

        request.setAttribute("letter", letter);
        request.setAttribute("searchText", searchText);

        generateAToZ(request);

        if(filter == 0) {
            timerControls = timerControlMapDao.getTimerControlListNew(letter, searchText);
        } else {
            timerControls = timerControlMapDao.getTimerControlListByCategoryNew(filter, letter, searchText);
        }

        request.setAttribute("timerControls", timerControls);
        // Unlike list, this path also sets the flat category list, with true as its flag.
        setControlGroupedCategoriesRequest(request, filter);
        setControlCategoriesRequest(request, true);

        log.debug("...exiting list/all processing block...");
        return(mapping.findForward("success"));
    }

    protected ActionForward list (ActionMapping mapping,
                                  DynaActionForm form,
                                  HttpServletRequest request) {
        log.debug("...entering list/all processing block...");

        List timerControls;

        int filter = (Integer)form.get("filter");

        TimerControlMapDao timerControlMapDao = new TimerControlMapDao();

        // Same filter rule as listFull, but no letter or search text narrows the result.
        if(filter == 0) {
            timerControls = timerControlMapDao.getTimerControlList();
        } else {
            timerControls = timerControlMapDao.getTimerControlListByCategory(filter);
        }

        request.setAttribute("timerControls", timerControls);
        setControlGroupedCategoriesRequest(request, filter);

        log.debug("...exiting list/all processing block...");
        return(mapping.findForward("success"));
    }

    protected ActionForward listcopy (ActionMapping mapping,
                                  DynaActionForm form,
                                  HttpServletRequest request) {
        log.debug("...entering list/all processing block...");

        List timerControls;

        int filter = (Integer)form.get("filter");

        TimerControlMapDao timerControlMapDao = new TimerControlMapDao();

        // Runs the same query as list, but sets only the flat category list, not the grouped one.
        if(filter == 0) {
            timerControls = timerControlMapDao.getTimerControlList();
        } else {
            timerControls = timerControlMapDao.getTimerControlListByCategory(filter);
        }

        request.setAttribute("timerControls", timerControls);

        setControlCategoriesRequest(request, true);

        log.debug("...exiting list/all processing block...");
        return(mapping.findForward("success"));
    }



    protected ActionForward newForm (ActionMapping mapping,
                                     DynaActionForm form,
                                     HttpServletRequest request) {
        log.debug("New - Enter");

        // Saves the token that create checks before inserting.
        saveToken(request, mapping);

        // These seven attributes match the ones retrieve sets, so both paths feed the page the
        // same option lists.
        request.setAttribute("controls", (new ControlMapDao()).getControlList());
        request.setAttribute("weekdays",DateUtil.getDaysList());
        request.setAttribute("years", getYearList());
        request.setAttribute("months",DateUtil.getMonthsList());
        request.setAttribute("days",DateUtil.getDaysOptions());
        request.setAttribute("hours",DateUtil.getHoursOptions());
        request.setAttribute("minsec",DateUtil.getMinSecOptions());
        log.debug("New - Exit");

        return(mapping.findForward("success"));
    }

    protected ActionForward retrieve (ActionMapping mapping,
                                      DynaActionForm form,
                                      HttpServletRequest request) throws Exception{

        log.debug("Retrieve - Enter");
        // The form's timerId is used first and the request attribute second; if both are null the
        // failure forward is returned without a lookup.
        Integer id = (Integer)form.get("timerId");
        if (id == null)  {
            id = (Integer)request.getAttribute("timerId");

            if (id == null) {
                log.debug("Timer ID is null");
                return(mapping.findForward("failure"));
            }
        }
        TimerControl timerControl = new TimerControlMapDao().getTimerControl(id);
        // Copies from the loaded timer into the form, since the destination comes first; timerId
        // is then set again explicitly as an Integer.
        BeanUtils.copyProperties(form, timerControl);
        form.set("timerId",new Integer(timerControl.getTimerId()));

        request.setAttribute("controls", (new ControlMapDao()).getControlList());
        request.setAttribute("weekdays",DateUtil.getDaysList());
        request.setAttribute("years", getYearList());
        request.setAttribute("months",DateUtil.getMonthsList());
        request.setAttribute("days",DateUtil.getDaysOptions());
        request.setAttribute("hours",DateUtil.getHoursOptions());
        request.setAttribute("minsec",DateUtil.getMinSecOptions());
        log.debug("Retrieve - Exit");
        return(mapping.findForward("success"));
    }

    protected boolean update (ActionMapping mapping,
                              DynaActionForm form,
                              HttpServletRequest request) throws Exception{
        log.debug("Update - Enter");

        TimerControlMapDao timerMapDao = new TimerControlMapDao();

        // The stored row is loaded first and the form map is laid over it, so properties the form
        // does not define keep their stored values.
        Integer timerId = (Integer)form.get("timerId");
        TimerControl currentControl = timerMapDao.getTimerControl(timerId);
        BeanUtils.populate(currentControl, form.getMap());
        log.debug("update timer - " + currentControl);
        // Whenever a weekday is present, clearSpecificDate is called on the control before it is
        // saved.
        if(currentControl.getWeekday()!=null) {
            currentControl.clearSpecificDate();
        }

        // The reload is sent only when updateTimerControl returns true; the method itself returns
        // true either way.
        if(timerMapDao.updateTimerControl(currentControl)) {
            BrivivanUtils.sendToBrivivanServerTimerControlReload(timerId);
        }

        log.debug("Update - Exit");
        return true;
    }

    protected ActionForward process (ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws Exception
    {
        // Only a mapping whose parameter is changeStatus does any work; any other mapping goes
        // straight to success.
        if("changeStatus".equals(mapping.getParameter()))
        {
            TimerControlMapDao timerControlMapDao = new TimerControlMapDao();
            String[] timerControlIds = request.getParameterValues("timerControlId");
            // The mere presence of enable, with any value including an empty one, means activate;
            // for timerControlId=3&timerControlId=7&enable=1 both timers 3 and 7 become active,
            // and without enable both become inactive.
            boolean enable = request.getParameter("enable") != null;
            if(timerControlIds!=null)
            {
                for(String timerControlId : timerControlIds)
                {
                    // A non-numeric id throws NumberFormatException, leaving any timers earlier in
                    // the loop already updated and reloaded.
                    int timerId  = Integer.parseInt(timerControlId);
                    TimerControl timerControl = timerControlMapDao.getTimerControl(timerId);
                    timerControl.setActive(enable);

                    if(timerControlMapDao.updateTimerControl(timerControl))
                    {
                        BrivivanUtils.sendToBrivivanServerTimerControlReload(timerId);
                    }

                }
            }

        }

        return(mapping.findForward("success"));
    }


    /**
     * Passes the current year and the year ten later to DateUtil.getRangeValueList, which builds
     * the year options for the form.
     */
    private List<Integer> getYearList() {
         int currentYear = Calendar.getInstance().get(Calendar.YEAR);
         return DateUtil.getRangeValueList(currentYear,currentYear+10);
    }

}
