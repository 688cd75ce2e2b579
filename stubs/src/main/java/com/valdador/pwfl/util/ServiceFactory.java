/*
 * Stand-in of the host platform's service factory: a new service of each kind per call.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.RoleServiceImpl;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.StructureServiceImpl;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserServiceImpl;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassActionServiceImpl;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentClassServiceImpl;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentServiceImpl;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.DocumentTemplateServiceImpl;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityServiceImpl;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.CommentServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessServiceImpl;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static ActivityService getActivityService() {
        return new ActivityServiceImpl();
    }

    public static CommentService getCommentService() {
        return new CommentServiceImpl();
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return new DocumentClassActionServiceImpl();
    }

    public static DocumentClassService getDocumentClassService() {
        return new DocumentClassServiceImpl();
    }

    public static DocumentService getDocumentService() {
        return new DocumentServiceImpl();
    }

    public static DocumentTemplateService getDocumentTemplateService() {
        return new DocumentTemplateServiceImpl();
    }

    public static ProcessService getProcessService() {
        return new ProcessServiceImpl();
    }

    public static RoleService getRoleService() {
        return new RoleServiceImpl();
    }

    public static StructureService getStructureService() {
        return new StructureServiceImpl();
    }

    public static UserService getUserService() {
        return new UserServiceImpl();
    }
}
