// Stand-in of the platform's kd.bos.servicehelper.user.UserService: handed to a FilterBuilder; the stand-in's conditions need nothing of it.
package kd.bos.servicehelper.user;

public class UserService {
}
