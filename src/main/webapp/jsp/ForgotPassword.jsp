<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- The password reset link's page (/ResetPassword): the new password, twice, RSA-encrypted with the login properties' public_key as at sign-in --%>
<html><head><title>ForgotPassword</title></head>
<body>
<h1>ForgotPassword</h1>
<form method="post" action="/servlet/AuthenticationServlet?action=resetPassword">
<input type="hidden" name="token" value="<%= request.getParameter("token") == null ? "" : IAMEncoder.encodeHTML(request.getParameter("token")) %>">
<input type="password" name="newPwd">
<input type="password" name="confirmNewPwd">
<input type="submit" value="Reset">
</form>
</body></html>
