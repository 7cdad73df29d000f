package uz.gotaksi.navigator
