<%-- Stand-in for the HQ's sign-in, which is not part of this code. mvn jetty:run serves it from an
     extra resource base; it is not in the WAR. POST login_id=<id> sets the session's LOGIN_ID to
     that id; an empty or missing id is refused with 401. --%><%@ page contentType="application/json" %><%
    String loginId = request.getParameter("login_id");
    if (loginId == null || loginId.trim().isEmpty()) {
        response.setStatus(401);
        out.print("{\"status\":\"error\",\"message\":\"login_id is required\"}");
    } else {
        session.setAttribute("LOGIN_ID", loginId.trim());
        out.print("{\"status\":\"success\",\"message\":\"Signed in\"}");
    }
%>
