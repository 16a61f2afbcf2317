var strings = { login: "Log in" };
